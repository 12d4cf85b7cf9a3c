/*
 * Ties a form's tax-category field to its tax-system field. registerListener hooks this plugin
 * into the tax-category lookup. propertyChanged reacts to a new tax system by setting a fixed area
 * group when the system's id is 1, and by clearing any chosen category in every case.
 * beforeF7Select refuses to open the lookup until a tax system is chosen, and otherwise limits it
 * to categories whose taxationsysid equals that system's id. Together, the clearing and the filter
 * stop a category from staying paired with a different tax system.
 */
package kd.taxc.tdm.formplugin.avgtaxrate;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class AvgTaxRateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Without this registration beforeF7Select is not called for the tax-category field.
        BasedataEdit taxcategory = this.getControl("taxcategory");
        taxcategory.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("taxationsys".equals(eventName)) {

            // The field is checked first, so an empty tax system gives null instead of reading
            // taxationsys.id from a missing reference.
            Long taxationsys = this.getModel().getValue("taxationsys") == null ? null : this.getModel().getDataEntity().getLong("taxationsys.id");
            // 税收制度id为1时，默认为国家
            if (taxationsys != null && 1L == taxationsys) {
                // 国家的id
                // 1708040530098667520
                this.getModel().setValue("taxareagroup", 1708040530098667520L);
            }

            // 修改了taxationsys后应该清除一下已有的税种
            this.getModel().setValue("taxcategory", null);

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("taxcategory".equals(name)) {
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
            if (taxationsys == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("必须先选择税收制度才能选择税种。", "AvgTaxRateFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                // Cancelling keeps the lookup closed after the error is shown.
                evt.setCancel(true);
                return;
            }

            // 按税收制度筛选税种
            long id = taxationsys.getLong("id");
            QFilter qFilter = new QFilter("taxationsysid", QCP.equals, id);
            evt.addCustomQFilter(qFilter);
        }
    }
}
