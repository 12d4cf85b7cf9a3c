/*
 * Batch import whose isForceBatch returns false, switching off forced batching.
 */
package kd.taxc.tdm.formplugin.avgtaxrate;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class AvgTaxRateImportPlugin extends BatchImportPlugin {
    @Override
    protected boolean isForceBatch() {
        return false;
    }
}
