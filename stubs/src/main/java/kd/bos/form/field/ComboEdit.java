// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

/** Edit of a combo field; plug-ins may replace its choices at run time. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();
    private final List<Tips> tips = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
        record("comboitems", this.comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
        record("tips", tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
