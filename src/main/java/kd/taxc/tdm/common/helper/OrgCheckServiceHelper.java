package kd.taxc.tdm.common.helper;

import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/**
 * Picks the organisation a page starts with: setDefaultOrg, as the tax base module does.
 */
public class OrgCheckServiceHelper extends OrgCheckUtil {
}
