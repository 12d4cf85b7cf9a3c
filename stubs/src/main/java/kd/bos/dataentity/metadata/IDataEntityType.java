// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata;

import java.util.Collection;

public interface IDataEntityType {

    String getName();

    IDataEntityProperty getProperty(String name);

    Collection<IDataEntityProperty> getProperties();
}
