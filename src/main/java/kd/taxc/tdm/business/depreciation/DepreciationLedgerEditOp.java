/*
 * Sets one field on each selected ledger row. field() takes the field name from the operate key
 * after its fixed prefix, and value() takes the value from the option variable "key", dropping
 * that field name when the key begins with it. The validator added in onAddValidators fails every
 * row unless VALUES lists that value for the field, so beginOperationTransaction only runs with an
 * allowed pair. It then writes the value to each row, saves them all together and reports how many
 * there were.
 */
package kd.taxc.tdm.business.depreciation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations donothingedit<field> of the tax depreciation ledger (tdm_tax_depreciation): set the
 * field of the selected rows to the value the clicked toolbar item names (option variable "key":
 * the value, or the field followed by the value, e.g. "notApplicable", "rdaddition1").
 */
public class DepreciationLedgerEditOp extends AbstractOperationServicePlugIn {

    private static final String MODULE = "taxc-tdm-business";
    /**
     * Allowed values per field; a field with no entry allows nothing, so its operation always
     * fails validation.
     */
    private static final Map<String, List<String>> VALUES = new HashMap<>(2);

    static {
        VALUES.put("nodepreciation", Arrays.asList("assetsUseRight", "noTaxIncomeAssets", "notApplicable"));
        VALUES.put("rdaddition", Arrays.asList("1", "0"));
    }

    private String field() {
        return getOperateKey().substring("donothingedit".length());
    }

    private String value() {
        String key = getOption().getVariableValue("key");
        // With operate key donothingeditrdaddition and key "rdaddition1" the value is "1". A key
        // such as "notApplicable" that does not begin with the field is used whole, and a null key
        // stays null.
        return key != null && key.startsWith(field()) ? key.substring(field().length()) : key;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // A null value or an unlisted field fails this check once, and the loop below
                // gives every row the same message.
                if (VALUES.getOrDefault(field(), Arrays.asList()).contains(value())) {
                    return;
                }
                for (ExtendedDataEntity row : getDataEntities()) {
                    addErrorMessage(row, ResManager.loadKDString("请从工具栏选择要设置的值。", "DepreciationLedgerEditOp_0", MODULE, new Object[0]));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject row : e.getDataEntities()) {
            row.set(field(), value());
        }
        // An empty selection returns here, before the save and the result message.
        if (e.getDataEntities().length == 0) {
            return;
        }
        SaveServiceHelper.save(e.getDataEntities());
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已修改%s条台账。", "DepreciationLedgerEditOp_1", MODULE, new Object[0]),
            e.getDataEntities().length));
    }
}
