// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

/**
 * Base of the plug-ins of a basedata list grouped by a tree of groups (the design's "tree").
 */
public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {
}
