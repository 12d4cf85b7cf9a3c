package kd.taxc.tdm.formplugin.realestateRevCost;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 房产开发成本台账-房地产项目基本情况列表插件
 */
public class DevLandInfoListPlugin extends AbstractListPlugin {

}
