// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity.property;

/**
 * A multi-choice drop-down field, kept as ",a,b,".
 */
public class MulComboProp extends ComboProp {

    public MulComboProp(String name) {
        super(name, "mulcombo");
    }
}
