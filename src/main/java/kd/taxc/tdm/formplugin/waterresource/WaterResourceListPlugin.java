/*
 * Wraps the list's data provider so that each fetched page is adjusted before it reaches the grid.
 * In each row whose tax source carries the flag value "A", two entry fields are overwritten with
 * header amounts.
 */
package kd.taxc.tdm.formplugin.waterresource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.CollectionUtils;

/**
 * 水资源费列表插件
 *
 */
public class WaterResourceListPlugin extends AbstractListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider()  {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // Only the first row is checked for the taxsource property, and that result
                // decides the whole page; an empty page is returned as fetched.
                if(CollectionUtils.isNotEmpty(data) && data.get(0).containsProperty("taxsource")){
                    for(DynamicObject object : data){
                        try {
                            // If reading a row throws, that row is left as fetched and the loop
                            // goes on to the next one.
                            String sysbb = object.getString("taxsource.sysbb");
                            if(sysbb.equals("A")){
                                // The header values sqljqsl and bqqsl are copied into the entry
                                // columns on the same row object, so the grid shows them there.
                                object.set("entryentity.sqljqslb",object.getBigDecimal("sqljqsl"));
                                object.set("entryentity.bqqslb",object.getBigDecimal("bqqsl"));
                            }
                        }catch (Exception e){
                        }
                    }
                }
                return data;
            }
        });

    }

}
