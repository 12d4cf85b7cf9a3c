// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;

/**
 * Save check of a tax source record: every dimension field by which its organisation's provision
 * sharing plan for the tax category provides the tax must be filled.
 */
public class SourceInfoDimensionSaveValidator extends AbstractValidator {

    private final Long baseTaxCategory;

    public SourceInfoDimensionSaveValidator(Long baseTaxCategory) {
        this.baseTaxCategory = baseTaxCategory;
    }

    @Override
    public void validate() {
        Date now = new Date();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject record = dataEntity.getDataEntity();
            DynamicObject org = record.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            for (String field : ProvisionSharePlanDataServiceHelper.getProvisionDimensions(org.getLong("id"), baseTaxCategory, now)) {
                IDataEntityProperty property = record.getDataEntityType().getProperty(field);
                if (property != null && ObjectUtils.isEmpty(record.get(field))) {
                    String caption = property.getDisplayName().getLocaleValue();
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("计提分摊方案按“%s”维度计提，请填写“%s”。",
                            "SourceInfoDimensionSaveValidator_0", "taxc-bdtaxr-common", new Object[0]), caption, caption));
                }
            }
        }
    }
}
