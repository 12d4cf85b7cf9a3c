// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();
}
