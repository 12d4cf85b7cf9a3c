package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

import java.util.List;
import java.util.Map;

/**
 * What a data sync reads: the organisations, the periods, the depreciation uses and the main asset
 * book of each organisation and depreciation use (key org id + depreuse id).
 */
public class InputQueryFilterModel {

    private List<Long> org;
    private List<Long> period;
    private List<Long> depreuse;
    private Map<String, Long> assetbook;

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public List<Long> getPeriod() {
        return period;
    }

    public void setPeriod(List<Long> period) {
        this.period = period;
    }

    public List<Long> getDepreuse() {
        return depreuse;
    }

    public void setDepreuse(List<Long> depreuse) {
        this.depreuse = depreuse;
    }

    public Map<String, Long> getAssetbook() {
        return assetbook;
    }

    public void setAssetbook(Map<String, Long> assetbook) {
        this.assetbook = assetbook;
    }
}
