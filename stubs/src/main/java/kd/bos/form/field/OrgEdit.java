// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
