// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /**
     * A picker list of the given entity, opened as a dialog. The last argument (the picker's
     * layout) does not change what the stand-in shows.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
