// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bastax.taxcproject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The tax projects (bastax_taxproject, 税务项目) of the tax organisations, with their land
 * appreciation tax data such as the number of cost periods (cbfq). Their stages, buildings and
 * rooms are bastax_projectstage, bastax_building and bastax_room.
 */
public class TaxcProjectDataServiceHelper {

    protected static final String TAX_PROJECT = "bastax_taxproject";

    /** The tax projects of the tax orgs that carry those numbers, as whole records. */
    public TaxResult<List<DynamicObject>> queryTaxcProjectByTaxOrgIdsAndNumbers(List<Long> taxOrgIds, List<String> projectNumbers) {
        return TaxResult.success(query(new QFilter("taxorg", "in", taxOrgIds), new QFilter("number", "in", projectNumbers)));
    }

    /** The tax projects that pass the filters, in number order. */
    protected List<DynamicObject> query(QFilter... filters) {
        return Arrays.asList(BusinessDataServiceHelper.load(TAX_PROJECT, "", filters, "number"));
    }
}
