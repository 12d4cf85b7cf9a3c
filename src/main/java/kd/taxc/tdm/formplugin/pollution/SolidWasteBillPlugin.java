/*
 * Handles a single solid-waste record. It narrows the "taxorg" F7 choices through OrgUtils. It
 * locks the quantity and tax fields unless the "sbbbillstatus" passed in by the list is missing,
 * blank or "A". It keeps derived amounts in step as fields change: the quantities give wrwpfl,
 * wrwpfl times the unit tax dwse gives ynse, and the reduction jmse depends on testreport and
 * taxdeduction. ynse minus jmse minus bqyjse gives bqybtse, and later steps are keyed on fields
 * set by earlier ones, such as wrwpfl and jmse.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.tdm.common.util.StringUtil;

public class SolidWasteBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Excluded forms handed to the org F7 filter helper; "tcret_solid_waste_add" is the batch-add
     * page opened from the list.
     */
    private static final String[] EXCLUDE_FORMS = {"tcret_solid_waste_add"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit base = this.getView().getControl("taxorg");
        // The "taxorg" control may be absent from the view, so the listener is attached only when
        // it exists.
        if(Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object sbbbillstatus = customParams.get("sbbbillstatus");
        // For example, status "B" disables the nine listed fields, while no status, a blank one or
        // "A" leaves them enabled.
        Boolean isEdit = (sbbbillstatus == null || StringUtil.isBlank(sbbbillstatus.toString())) || sbbbillstatus.equals("A") ;
        this.getView().setEnable(isEdit, "ccqk", "czqk", "zhlyqk", "bydtfwcsl", "bygtfwccl", "bygtfwczl","bygtfwzhlyl","taxdeduction","bqyjse");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (Sets.newHashSet("bydtfwcsl", "bygtfwccl", "bygtfwczl").contains(name)) {
            BigDecimal bydtfwcsl = (BigDecimal) this.getModel().getValue("bydtfwcsl");
            BigDecimal bygtfwccl = (BigDecimal) this.getModel().getValue("bygtfwccl");
            BigDecimal bygtfwczl = (BigDecimal) this.getModel().getValue("bygtfwczl");
            // Discharge amount = generated − stored − disposed, e.g. 100 − 30 − 20 = 50; all three
            // fields are read as BigDecimal.
            this.getModel().setValue("wrwpfl", bydtfwcsl.subtract(bygtfwccl).subtract(bygtfwczl));
        }
        if (Sets.newHashSet("wrwpfl", "dwse").contains(name)) {
            BigDecimal wrwpfl = (BigDecimal) this.getModel().getValue("wrwpfl");
            BigDecimal dwse = (BigDecimal) this.getModel().getValue("dwse");
            // Payable tax ynse = wrwpfl × dwse, e.g. 50 × 25 = 1250.
            this.getModel().setValue("ynse", wrwpfl.multiply(dwse));
        }
        // Runs on every property change: with testreport off, taxdeduction is cleared whatever
        // field changed; with it on, taxdeduction is reset only when bygtfwzhlyl changes, set to
        // the fixed item number if the amount is above zero, otherwise cleared.
        boolean testreport = (boolean) this.getModel().getValue("testreport");
        if(testreport){
            if ("bygtfwzhlyl".equals(name)){
                BigDecimal bygtfwzhlyl = (BigDecimal) this.getModel().getValue("bygtfwzhlyl");
                this.getModel().setItemValueByNumber("taxdeduction", (bygtfwzhlyl.compareTo(BigDecimal.ZERO) > 0 ? "16064004" : null));
            }
        }else{
            this.getModel().setValue("taxdeduction",null);
        }
        // jmse is zero when no deduction item is set, otherwise bygtfwzhlyl × dwse, e.g. 10 × 25 =
        // 250.
        if (Sets.newHashSet("taxdeduction","bygtfwzhlyl","dwse","testreport").contains(name)) {
            Object value = this.getModel().getValue("taxdeduction");
            if (value == null) {
                this.getModel().setValue("jmse", BigDecimal.ZERO);
            }else{
                BigDecimal bygtfwzhlyl = (BigDecimal) this.getModel().getValue("bygtfwzhlyl");
                BigDecimal dwse = (BigDecimal) this.getModel().getValue("dwse");
                this.getModel().setValue("jmse", bygtfwzhlyl.multiply(dwse));
            }
        }
        if (Sets.newHashSet("ynse", "jmse", "bqyjse").contains(name)) {
            BigDecimal ynse = (BigDecimal) this.getModel().getValue("ynse");
            BigDecimal jmse = (BigDecimal) this.getModel().getValue("jmse");
            BigDecimal bqyjse = (BigDecimal) this.getModel().getValue("bqyjse");
            // Amount still due = ynse − jmse − bqyjse, e.g. 1250 − 250 − 400 = 600.
            this.getModel().setValue("bqybtse", ynse.subtract(jmse).subtract(bqyjse));
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Delegates the org choice filtering to OrgUtils, passing EXCLUDE_FORMS and null for the
        // last two arguments.
        OrgUtils.addFilterByConditionBeforeF7Select(evt, this.getView(), EXCLUDE_FORMS, null, null);
    }
}
