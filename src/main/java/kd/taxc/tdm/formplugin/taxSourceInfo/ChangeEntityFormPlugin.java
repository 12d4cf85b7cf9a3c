/*
 * Records the current user and time in bgmodifier and bgmodifydate on each row where one of the
 * tracked fields is edited. It does this by reacting to property-change events from the form
 * model.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChangeEntityFormPlugin extends AbstractFormPlugin {


    /**
     * The tracked fields. bgmodifier and bgmodifydate are not in this set, so change events for
     * those two fields never enter the stamping branch again.
     */
    private Set<String> keys= Sets.newHashSet("bgdate","bgtype","bgassertvalue","bghireassertvalue","remark","bglandarea","bglevel","bgtaxstandard");


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (keys.contains(property.getName())) {
            // Every change in the set is used, so a batch change stamps each changed
            // row.
            for (ChangeData change : e.getChangeSet()) {
                int rowIndex = change.getRowIndex();
                this.getView().getModel().setValue("bgmodifier", RequestContext.get().getUserId(), rowIndex);
                this.getView().getModel().setValue("bgmodifydate", new Date(), rowIndex);
            }
        }
    }

}
