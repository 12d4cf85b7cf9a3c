// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

/** A list is about to read its rows; a plug-in may give its own provider. */
public class BeforeCreateListDataProviderArgs {

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
