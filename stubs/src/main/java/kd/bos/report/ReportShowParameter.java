// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Opens a report form. */
public class ReportShowParameter extends FormShowParameter {
}
