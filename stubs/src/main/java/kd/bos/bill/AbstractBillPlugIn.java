// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the plug-ins of a bill page.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
