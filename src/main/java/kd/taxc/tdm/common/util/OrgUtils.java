package kd.taxc.tdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Maps organisations to the org structure rows (an org's place in an org view) that the org pickers
 * list (tctrc_risk_assign_org), and back.
 */
public class OrgUtils {

    private static final String ORG_STRUCTURE = "tctrc_risk_assign_org";

    /** The pks of the structure rows of the orgs, in every view. */
    public static List<String> getStructurePkidsByOrgId(List<String> orgIds) {
        List<Long> ids = orgIds.stream().filter(id -> !id.trim().isEmpty()).map(id -> Long.valueOf(id.trim())).collect(Collectors.toList());
        List<String> pkids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "id", new QFilter[]{new QFilter("org", "in", ids)})) {
            pkids.add(row.getString("id"));
        }
        return pkids;
    }

    /** The org ids of the structure rows (an org in several views comes more than once). */
    public static List<String> getOrgIdByStructurePkids(List<String> structurePkids) {
        List<Long> ids = structurePkids.stream().map(Long::valueOf).collect(Collectors.toList());
        List<String> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "id,org", new QFilter[]{new QFilter("id", "in", ids)})) {
            orgIds.add(row.getString("org"));
        }
        return orgIds;
    }
}
