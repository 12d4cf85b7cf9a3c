package kd.taxc.tdm.common.constant;

import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Constants of the pollution discharge-outlet base data (排污口基础信息): the pickers its bill filters
 * and the business definitions (tpo_hbs_bizdef) that hold the pollutant names of each category.
 */
public interface PollutionBaseDataConstant {

    /** The basedata fields whose pickers the outlet bill filters. */
    List<String> pops = ImmutableList.of("wrwlb", "swrwzl", "wrwpfljsff", "wrwmc", "pwxkznum");

    /** 污染物类别：水污染物 */
    String WRWLB_WATER = "101";

    /**
     * The definition whose detail rows are the pollutant names of a category (102 air, 103 noise,
     * 104 solid waste) or, for water (101), of a water-pollutant kind (301..304).
     */
    Map<String, String> NAME_DEFINITIONS = ImmutableMap.<String, String>builder()
            .put("102", "DQWRWMC")
            .put("103", "NOTMATCH")
            .put("104", "GTFWWRMC")
            .put("301", "DYLSWRWMC")
            .put("302", "DELSWRWMC")
            .put("303", "PHSDWRWMC")
            .put("304", "QCYZWRWMC")
            .build();
}
