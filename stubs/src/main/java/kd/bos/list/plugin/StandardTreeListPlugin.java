// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.list.plugin;

/**
 * Base of the plug-ins of a tree basedata list.
 */
public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
