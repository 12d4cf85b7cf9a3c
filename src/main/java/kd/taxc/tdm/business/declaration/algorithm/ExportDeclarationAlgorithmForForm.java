package kd.taxc.tdm.business.declaration.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * The amounts of an export declaration page, from what the page holds. Per row: the total price
 * (amount = tradeqty × price), its US-dollar free-on-board value (usdamount = amount × the
 * declaration's rate to the dollar, exchangerate) and the quantity not yet written off
 * (unwriteoffqty = tradeqty − writeoffqty). On the header: the sum of the totals (totalamount) and
 * of the dollar values (mylaj, 美元离岸价).
 */
public class ExportDeclarationAlgorithmForForm {

    private static final String ENTRY = "entryentity";
    private static final String TOTAL = "totalamount";
    private static final String USD_TOTAL = "mylaj";
    private static final int SCALE = 2;

    private final IFormView view;
    private final IDataModel model;

    public ExportDeclarationAlgorithmForForm(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    /** After rows were deleted: the header sums of the rows left. */
    public void calByDeleteRow() {
        model.beginInit();
        try {
            sum();
        } finally {
            model.endInit();
        }
        show();
    }

    /**
     * After a field changed: a row's quantities or price recompute each changed row, the rate every row,
     * then the header sums; other fields change nothing.
     */
    public void calByChange(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        boolean rowInput = "tradeqty".equals(name) || "price".equals(name) || "writeoffqty".equals(name);
        if (!rowInput && !"exchangerate".equals(name)) {
            return;
        }
        model.beginInit();
        try {
            if (rowInput) {
                for (ChangeData change : e.getChangeSet()) {
                    calRow(change.getRowIndex());
                }
            } else {
                for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
                    calRow(row);
                }
            }
            sum();
        } finally {
            model.endInit();
        }
        show();
    }

    private void calRow(int row) {
        BigDecimal qty = decimal(model.getValue("tradeqty", row));
        BigDecimal amount = qty.multiply(decimal(model.getValue("price", row))).setScale(SCALE, RoundingMode.HALF_UP);
        model.setValue("amount", amount, row);
        model.setValue("usdamount", amount.multiply(decimal(model.getValue("exchangerate"))).setScale(SCALE, RoundingMode.HALF_UP), row);
        model.setValue("unwriteoffqty", qty.subtract(decimal(model.getValue("writeoffqty", row))), row);
    }

    private void sum() {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal usdTotal = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            total = total.add(decimal(row.get("amount")));
            usdTotal = usdTotal.add(decimal(row.get("usdamount")));
        }
        model.setValue(TOTAL, total);
        model.setValue(USD_TOTAL, usdTotal);
    }

    /** Values set in init mode reach the page only when it is told to show them again. */
    private void show() {
        view.updateView(ENTRY);
        view.updateView(TOTAL);
        view.updateView(USD_TOTAL);
    }

    private static BigDecimal decimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
