// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the plug-ins of a basedata page.
 */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
