// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report.events;

/** A report shows the filter it ran with as one line of text; a plug-in may write that text. */
public class FormatShowFilterEvent {

    private String formatedFilterString;

    public FormatShowFilterEvent(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }

    public String getFormatedFilterString() {
        return formatedFilterString;
    }

    public void setFormatedFilterString(String formatedFilterString) {
        this.formatedFilterString = formatedFilterString;
    }
}
