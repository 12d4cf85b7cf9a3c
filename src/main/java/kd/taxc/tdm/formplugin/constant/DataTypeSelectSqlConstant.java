/*
 * Holds MySQL statements that copy invoice data from t_tdm_* source tables into the t_rim_inv_*
 * input-invoice tables, t_rim_invoice and the t_sim_vatinvoice tables, each built as a static
 * final String when the class initializes. For each t_rim_inv_* kind, one statement fills that
 * kind's table, some kinds add an item-table statement, and a further statement reads the kind's
 * table back into t_rim_invoice, so the kind's table has to be filled first. Four fields come from
 * getters that splice a localized SQL fragment into fixed text. REPLACE INTO overwrites rows that
 * clash on a key and INSERT IGNORE skips them, so repeat runs do not duplicate keyed rows.
 */
package kd.taxc.tdm.formplugin.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * SQL常量类
 */
public class DataTypeSelectSqlConstant {
    /**
     * 航空发票迁移SQL（前）
     */
    private static final String TAX_FJFP_QIAN = "/*dialect*/ replace into t_rim_inv_air (fid, fprint_num,fcustomer_name, fcustomer_id_no, fair_num, finvoice_amount, fairport_construction_fee, ffuel_surcharge, ftotal_amount, fother_amount, ftotal_tax_amount, ftax_rate,\n" +
            "finsurance_premium,finvoice_date,fissue_date,ffilling_unit,feticket_no,fagent_code,fendorsement,fplace_of_departure,fdestination,fcarrier,fflight_num,fseat_grade,fcreatetime,\n" +
            "fmodifytime,ftransport_deduction ,fair_time,fbillno,forg_id,fresource, finvoice_type, ftax_period, faccount_date, fexpense_status, \n" +
            "fauthenticate_time, fauditdate,fbillstatus, fcreatorid, fmodifierid, feffective_tax_amount, ftax_org, fserial_no) \n" +
            "select fid,fprintnum, fcustomername, fcustomeridentitynum, fairnum, finvoiceamount, fairportconstructionfee, ffuelsurcharge, ftotalamount, fothertax, ftaxtotalamount, ftaxrate, finsurancepremium, \n" +
            "finvoicedate, fissuedate, ffillingunit, felectronicticketnum, fsalesunitcode, fendorsement, fplaceofdeparture, fdestination, fcarrier,fflight_num\n" +
            "," +
            "fseatgrade,fcreatetime, fmodifytime,CASE WHEN ftaxperiod is not null and fauthenticateflag in ('2','3') then '1' else '0' end,fairtime,fbillno,forg,fsourcesys,fbaseinvoicetype,CASE  " +
            "WHEN ftaxperiod='' THEN NULL WHEN LOCATE('-',ftaxperiod) AND  CHAR_LENGTH(ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,CASE faccountsperiod WHEN '' THEN NULL ELSE CONCAT(faccountsperiod,'-01 00:00:00') END,";

    /**
     * 航空发票迁移SQL（后）
     */
    private static final String TAX_FJFP_HOU = ",fselectauthenticatetime ,fauditdate,fbillstatus,fcreatorid,fmodifierid, ftaxtotalamount, forg, MD5(UUID()) from t_tdm_input_airport";

    /**
     * 航空发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_FJFP = getTAX_FJFP();

    /**
     * Builds the airline-ticket copy from t_tdm_input_airport into t_rim_inv_air by placing
     * TAX_FJFP_QIAN before the account-sign CASE fragment and TAX_FJFP_HOU after it. The head ends
     * just after the faccountsperiod expression and a comma, and the tail starts with a comma, so
     * the fragment becomes exactly one select column. That column lands on fexpense_status, the
     * insert column after faccount_date. The insert list and the select list are matched only by
     * position, so adding or dropping a column in either piece shifts every later value by one. A
     * mismatched count makes the statement fail.
     */
    public static String getTAX_FJFP() {
        // A new builder is made on each call and receives a single append, so it adds no
        // separators or text of its own. The string returned is exactly the formatted template.
        // Each call also produces a new string instead of handing back the value already cached in
        // TAX_FJFP.
        StringBuilder insertSql = new StringBuilder();
        // The template comes from ResManager.loadKDString under key DataTypeSelectSqlConstant_1 in
        // module taxc-tdm-formplugin. String.format then puts the head in place of %1$s and the
        // tail in place of %2$s. The text the lookup returns has to keep both placeholders,
        // because String.format silently ignores surplus arguments, and a template without %2$s
        // would drop the tail's FROM clause. The CASE maps '是' to '65', and maps '否' or an empty
        // string to '1'. Any other value, NULL included, matches no WHEN, and with no ELSE branch
        // fexpense_status becomes NULL.
        insertSql.append(String.format(ResManager.loadKDString("%1$sCASE faccountssign WHEN '是' THEN '65' WHEN '否' THEN '1' WHEN '' THEN '1' END%2$s", "DataTypeSelectSqlConstant_1", "taxc-tdm-formplugin", new Object[0]), TAX_FJFP_QIAN, TAX_FJFP_HOU));
        // TAX_FJFP keeps the value returned here once, at class initialization. The head also
        // derives three columns. The ftaxperiod CASE turns an empty period into NULL, and turns a
        // value that contains a dash and is six to eight characters long into that value plus
        // '-01', reformatted as a timestamp at midnight. Anything else, NULL included, gets the
        // fixed fallback timestamp. ftransport_deduction is '1' only when ftaxperiod is not NULL
        // (an empty string counts) and fauthenticateflag is '2' or '3', otherwise '0'.
        // faccountsperiod becomes NULL when empty or NULL, and otherwise gets '-01 00:00:00'
        // appended.
        return insertSql.toString();
    }
    /**
     * 航空发票迁移SQL（明细）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_FJFP1 = " /*dialect*/ replace into t_rim_inv_air_item ( fid,fentryid,\n" +
            "fseq,\n" +
            "fentry_flight_num,\n" +
            "fentry_departure,\n" +
            "fentry_destination,\n" +
            "fentry_seat_grade,\n" +
            "fentry_carrier,\n" +
            "fentry_date,\n" +
            "fentry_time\n" +
            ") \n" +
            "select fid,fentryid,\n" +
            "fseq,\n" +
            "fflight_num,\n" +
            "fmsg_placeofdeparture,\n" +
            "fmsg_destination,\n" +
            "fmsg_seatgrade,\n" +
            "fmsg_carrier,\n" +
            "fmsg_invoicedate,\n" +
            "fmsg_takeplanetime\n" +
            " from t_tdm_input_air_msg";

    /**
     * 航空发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_FJFP2 = "/*dialect*/ replace into t_rim_invoice (fid,ftransport_deduction,forg_id,fresource,finvoice_type,ftax_period,faccount_date,fexpense_status,fauditdate," +
            "fbillstatus,fcreatorid,fmodifierid,fdeduction_flag,fcheck_status,fdelete,foriginal_state,feffective_tax_amount,ftax_org,fserial_no\n" +
            ") select fid,ftransport_deduction,forg_id,fresource,finvoice_type,ftax_period,faccount_date,fexpense_status,fauditdate," +
            "fbillstatus,fcreatorid,fmodifierid,'1','1','1','1',feffective_tax_amount,ftax_org,fserial_no from t_rim_inv_air ";

    /**
     * 火车票迁移SQL（前）
     */
    private static final String TAX_HCPFP_QIAN = "/*dialect*/ replace into t_rim_inv_train (fid, fsequence_no, ftrain_num, finvoice_date, ftotal_amount, fseat_grade, fstation_get_on, fstation_get_off, fpassenger_name, ftax_rate, ftrain_time, ftotal_tax_amount, ftransport_deduction, fbillno, \n" +
            "forg_id, fresource, finvoice_type, fauditdate, fbillstatus, fcreatorid, fauditorid, fauthenticate_time, ftax_period, fcreatetime,fmodifytime,fexpense_status,faccount_date,fmodifierid,feffective_tax_amount,ftax_org,fserial_no) \n" +
            "select fid, fprintingsequenceno, ftrainnum, finvoicedate, ftotalamount, fseat, fstationgeton, fstationgetoff, fpassengername, ftaxrate, ftraintime, ftaxtotalamount, CASE WHEN ftaxperiod is not null and fauthenticateflag in ('2','3') then '1' else '0' end, \n" +
            "fbillno, forg, fsourcesys, fbaseinvoicetype, fauditdate, fbillstatus, fcreatorid, fauditorid, fselectauthenticatetime, CASE  WHEN ftaxperiod='' THEN NULL WHEN LOCATE('-',ftaxperiod)> 0 AND CHAR_LENGTH(ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,fcreatetime\n" +
            "," +
            "fmodifytime,";
    /**
     * 火车票迁移SQL（后）
     */
    private static final String TAX_HCPFP_HOU = ", CASE faccountsperiod WHEN '' THEN NULL ELSE CONCAT(faccountsperiod,'-01 00:00:00') END,fmodifierid,ftaxtotalamount,forg,MD5(UUID()) from t_tdm_input_train";

    /**
     * 火车票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_HCPFP = getTAX_HCPFP();

    /**
     * Assembles the train-ticket copy from t_tdm_input_train into t_rim_inv_train the same way
     * getTAX_FJFP does, using the same resource key. Editing that one resource text therefore
     * changes the airline, train and passenger statements together. Here the head ends after
     * fmodifytime, and the spliced fragment fills fexpense_status. The tail then supplies the
     * faccountsperiod CASE for faccount_date, followed by fmodifierid, ftaxtotalamount as
     * feffective_tax_amount, forg as ftax_org and MD5(UUID()) as fserial_no. Together with the
     * fragment, these values match the last six insert columns in order.
     */
    public static String getTAX_HCPFP() {
        // The builder wraps one append and contributes no text, so the result equals the formatted
        // string alone. A direct call repeats the resource lookup rather than reading TAX_HCPFP.
        StringBuilder insertSql = new StringBuilder();
        // Consider a source row with faccountssign '否', an empty faccountsperiod and a NULL
        // ftaxperiod. The spliced CASE gives '1' for fexpense_status, and the tail's CASE gives
        // NULL for faccount_date. The head's ftaxperiod CASE finds both its empty test and its
        // LOCATE test unknown for NULL, so it falls to the fallback timestamp.
        // ftransport_deduction becomes '0' because ftaxperiod is NULL. fserial_no gets
        // MD5(UUID()), a new 32-character hex value for every row on every run, so repeating the
        // statement changes it even when fid stays the same.
        insertSql.append(String.format(ResManager.loadKDString("%1$sCASE faccountssign WHEN '是' THEN '65' WHEN '否' THEN '1' WHEN '' THEN '1' END%2$s", "DataTypeSelectSqlConstant_1", "taxc-tdm-formplugin", new Object[0]), TAX_HCPFP_QIAN, TAX_HCPFP_HOU));
        // The value returned here is stored in TAX_HCPFP during class initialization. TAX_HCPFP1
        // then reads t_rim_inv_train, so it copies into t_rim_invoice only the rows this statement
        // has already written, and the two must run in that order.
        return insertSql.toString();
    }
    /**
     * 火车票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_HCPFP1 = "/*dialect*/ replace into t_rim_invoice (fid,ftotal_tax_amount,ftransport_deduction,fbillno,forg_id,fresource,finvoice_type,fauditdate\n" +
            ",fbillstatus,fcreatorid,fauditorid,ftax_period,fcreatetime,fmodifytime,fexpense_status,fmodifierid,fdeduction_flag,fcheck_status,fdelete,foriginal_state,feffective_tax_amount,ftax_org,fserial_no\n" +
            ") select fid,ftotal_tax_amount,ftransport_deduction,fbillno,forg_id,fresource,finvoice_type,fauditdate\n" +
            ",fbillstatus,fcreatorid,fauditorid,ftax_period,fcreatetime,fmodifytime,fexpense_status,fmodifierid,'1','1','1','1',feffective_tax_amount,ftax_org,fserial_no from t_rim_inv_train ";

    /**
     * 旅客运输发票迁移SQL（前）
     */
    private static final String TAX_LKYSFP_QIAN = " /*dialect*/ replace into t_rim_inv_transport (fid, fbillno, fbillstatus, fcreatorid, fmodifierid, fauditorid,fauditdate, fmodifytime, fcreatetime, forg_id, finvoice_code, finvoice_no, finvoice_date, ftotal_amount, fstation_get_on, \n" +
            "fstation_get_off, ftime, fpassenger_name, ftransport_deduction, ftax_rate, ftotal_tax_amount, fauthenticate_time, ftax_period,faccount_date,fexpense_status,fresource,finvoice_type,feffective_tax_amount,ftax_org,fserial_no) \n" +
            "SELECT fid, fbillno, fbillstatus, fcreatorid, fmodifierid, fauditorid, fauditdate, fmodifytime, fcreatetime, forg, finvoicecode, finvoiceno, finvoicedata, ftotalamount, \n" +
            "fstationgeton, fstationgetoff, CASE WHEN ftime IS NOT NULL THEN LEFT(ftime,10) ELSE ftime END, fpassengername, CASE WHEN ftaxperiod is not null and fauthenticateflag in ('2','3') then '1' else '0' end, ftaxrate, ftaxtotalamount, fselectauthenticatetime,CASE  " +
            "WHEN ftaxperiod='' THEN NULL WHEN LOCATE('-',ftaxperiod)> 0 AND CHAR_LENGTH(ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,\n" +
            "CASE faccountsperiod WHEN '' THEN NULL ELSE CONCAT(faccountsperiod,'-01 00:00:00') END,";

    /**
     * 旅客运输发票迁移SQL（后）
     */
    private static final String TAX_LKYSFP_HOU = ",fsourcesys, fbaseinvoicetype,ftaxtotalamount,forg,MD5(UUID()) FROM t_tdm_input_passenger";

    /**
     * 旅客运输发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_LKYSFP = getTAX_LKYSFP();

    /**
     * Builds the passenger-transport copy from t_tdm_input_passenger into t_rim_inv_transport.
     * Unlike the two getters above, this head already ends with the faccountsperiod CASE. The
     * spliced fragment therefore fills fexpense_status right after faccount_date. The tail starts
     * at fresource, with fsourcesys, fbaseinvoicetype, ftaxtotalamount as feffective_tax_amount,
     * forg as ftax_org and MD5(UUID()) as fserial_no. The head also cuts ftime to its first ten
     * characters with LEFT when it is not NULL and passes NULL through unchanged. For example, a
     * value twelve characters long keeps only its first ten.
     */
    public static String getTAX_LKYSFP() {
        // One append into a fresh builder, so the returned text is exactly what String.format
        // produced, with nothing added before or after it.
        StringBuilder insertSql = new StringBuilder();
        // This uses the same template and key as the airline and train getters; only the head and
        // tail differ. The placeholders are positional, so swapping the two arguments would put
        // the tail's FROM clause in front of the insert column list and produce SQL that does not
        // parse. A lookup result that changes the quoted comparison values changes which
        // account-sign values map to '65' or '1'. Values that no longer match any WHEN map to NULL
        // in fexpense_status.
        insertSql.append(String.format(ResManager.loadKDString("%1$sCASE faccountssign WHEN '是' THEN '65' WHEN '否' THEN '1' WHEN '' THEN '1' END%2$s", "DataTypeSelectSqlConstant_1", "taxc-tdm-formplugin", new Object[0]), TAX_LKYSFP_QIAN, TAX_LKYSFP_HOU));
        // TAX_LKYSFP keeps this result. TAX_LKYSFP1 reads t_rim_inv_transport, so passenger rows
        // reach t_rim_invoice only if this statement runs before it.
        return insertSql.toString();
    }
    /**
     * 旅客运输发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_LKYSFP1 = "/*dialect*/ replace into t_rim_invoice (fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,fmodifytime,fcreatetime\n" +
            ",forg_id,finvoice_code,finvoice_no,finvoice_date,ftotal_amount,ftransport_deduction,ftotal_tax_amount,fauthenticate_time,ftax_period\n" +
            ",faccount_date,fexpense_status,fresource,finvoice_type,fdeduction_flag,fcheck_status,fdelete,foriginal_state,feffective_tax_amount,ftax_org,fserial_no\n" +
            ") select fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,fmodifytime,fcreatetime\n" +
            ",forg_id,finvoice_code,finvoice_no,finvoice_date,ftotal_amount,ftransport_deduction,ftotal_tax_amount,fauthenticate_time,ftax_period\n" +
            ",faccount_date,fexpense_status,fresource,finvoice_type,'1','1','1','1',feffective_tax_amount,ftax_org,fserial_no from t_rim_inv_transport ";
    /**
     * 增值税专用发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSZYFP = "/*dialect*/ replace into t_rim_inv_special (fid, finvoice_code, finvoice_no, finvoice_date, fcheck_code, fsaler_name, fsaler_tax_no, fsaler_address_phone, fsaler_account, fbuyer_name, fbuyer_tax_no, fbuyer_address_phone, fbuyer_account, finvoice_amount, \n" +
            "ftotal_tax_amount, ftotal_amount, fremark, fmachine_no, fproxy_mark, fdrawer, freviewer, fpayee, finvoice_status,ftype,foriginal_invoice_code,foriginal_invoice_no,finvalid_date,\n" +
            "fcreatetime,fmodifytime,feffective_tax_amount,fauthenticate_flag,fselect_time,ftax_period,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus\n" +
            ",fcreatorid,fauditorid,fdeduction_purpose,foriginal_state,fauthenticate_time,ftax_org,fserial_no) \n" +
            "select a.fid, a.finvoicecode, a.finvoiceno, a.finvoicedata, a.fcheckcode, a.fsalername, a.fsalertaxno, a.fsaleraddressphone, a.fsaleraccount, a.fbuyername, a.fbuyertaxno, a.fbuyeraddressphone, a.fbuyeraccount, \n" +
            "a.finvoiceamount, a.ftaxamount, a.ftotalamount, a.fremark, a.fmachineno, a.fproxymark, a.fdrawer, a.freviewer, a.fpayee,a.finvoicestatus\n" +
            ",b.fopentype, b.foriginalinvoicecode, b.foriginalinvoiceno,a.finvaliddate, a.fcreatetime, a.fmodifytime, b.feffectivetaxamount,a.fauthenticateflag,a.fselecttime,CASE  WHEN a.ftaxperiod='' THEN NULL WHEN LOCATE('-',a.ftaxperiod)> 0 AND CHAR_LENGTH(a.ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(a.ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,a.fmodifierid,a.fbillno, a.forgid,\n" +
            "b.fsourcesys, b.fbaseinvoicetype,a.fauditdate,a.fbillstatus,a.fcreatorid,a.fauditorid,CASE b.fselectresult WHEN '1' THEN '1' WHEN '2' THEN '2' WHEN '0' THEN '' END,b.fsignstatus,b.fauthdate,a.forgid,MD5(UUID()) from t_tdm_invoice_input a inner join t_tdm_invoice_input_a b on a.fid = b.fid ";

    /**
     * 增值税专用发票迁移SQL(明细)
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSZYFP1 = "/*dialect*/ replace into t_rim_inv_special_item (fid,fentryid, fseq, fgoods_code, fgoods_name, fspec_model, funit_price, fnum, ftax_rate, funit, fdetail_amount, ftax_amount, fdiscount_type, fzerotaxrate_flag, fvat_exception, \n" +
            "fpreferential_policy,fversion_no) \n" +
            "select fid, fentryid, fseq, fgoodscode, fgoodsname, fspecmodel, funitprice, fcount, ftaxrate, funit, fdetailamount, ftaxamount, fdiscounttype, fzerotaxrateflag, \n" +
            "fvatexception, fpreferentialpolicy, fversionno from t_tdm_speinvoice_item";
    /**
     * 增值税专用发票（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSZYFP2 = "/*dialect*/ replace into t_rim_invoice (fid,finvoice_code,finvoice_no,finvoice_date,fsaler_name,fsaler_tax_no,fbuyer_name,fbuyer_tax_no\n" +
            ",finvoice_amount,ftotal_tax_amount,ftotal_amount,finvoice_status,fmodifytime,fcreatetime,fdeduction_purpose,feffective_tax_amount\n" +
            ",fauthenticate_flag,fselect_time,ftax_period,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,\n" +
            "fauditorid,foriginal_state,fauthenticate_time,fserial_no,fdeduction_flag,fcheck_status,fdelete,fexpense_status,ftax_org\n" +
            ") SELECT fid,finvoice_code,finvoice_no,finvoice_date,fsaler_name,fsaler_tax_no,fbuyer_name,fbuyer_tax_no\n" +
            ",finvoice_amount,ftotal_tax_amount,ftotal_amount,finvoice_status,fmodifytime,fcreatetime,fdeduction_purpose,feffective_tax_amount\n" +
            ",fauthenticate_flag,fselect_time,ftax_period,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,\n" +
            "fauditorid,foriginal_state,fauthenticate_time,fserial_no,'1','1','1','1',ftax_org FROM t_rim_inv_special ";

    /**
     * 出租车发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_CZCFP = "/*dialect*/ replace into t_rim_inv_taxi (fid, finvoice_code, finvoice_no, finvoice_date, flicense_number, ftime_get_on, ftime_get_off, fplace, ftotal_amount, fprice, fmileage, fcreatetime, fmodifytime, fmodifierid, \n" +
            "fbillno, forg_id, fresource, finvoice_type, fauditdate, fbillstatus, fcreatorid, fauditorid,ftax_org,fserial_no) \n" +
            "select fid, finvoicecode, finvoiceno, finvoicedate, flicensenumber, ftimegeton, ftimegetoff, fplace, ftotalamount, fprice, fmileage, fcreatetime, fmodifytime, fmodifierid, \n" +
            "fbillno, forg, fsourcesys, fbaseinvoicetype, fauditdate, fbillstatus, fcreatorid, fauditorid,forg,MD5(UUID()) " +
            " from t_tdm_input_taxi";
    /**
     * 出租车发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_CZCFP1 = "/*dialect*/ replace into t_rim_invoice (fid,finvoice_code,finvoice_no,fcreatetime,fmodifytime,fmodifierid,fbillno,forg_id,fresource\n" +
            ",finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fdeduction_flag,fcheck_status,fdelete,foriginal_state,fexpense_status,ftax_org,fserial_no\n" +
            ") select fid,finvoice_code,finvoice_no,fcreatetime,fmodifytime,fmodifierid,fbillno,forg_id,fresource\n" +
            ",finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,'1','1','1','1','1',ftax_org,fserial_no from t_rim_inv_taxi ";
    /**
     * 通行费发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_TXFFP = "/*dialect*/ replace into t_rim_inv_toll (fid, ftype, finvoice_code, finvoice_no, foriginal_invoice_code, foriginal_invoice_no, fmachine_no, finvoice_date, fbuyer_name, fbuyer_tax_no, fbuyer_address_phone, fbuyer_account, fsaler_name, fsaler_tax_no, \n" +
            "fsaler_account, fsaler_address_phone, finvoice_amount, ftotal_tax_amount, ftotal_amount, fproxy_mark, fdrawer, freviewer, fpayee, fremark,finvoice_status,finvalid_date,fcheck_code,fcreatetime,\n" +
            "fmodifytime,feffective_tax_amount,fauthenticate_flag,fselect_time,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid\n" +
            ",foriginal_state,ftax_period,fauthenticate_time,fdeduction_purpose,ftax_org,fserial_no) \n" +
            "select a.fid, a.fopentype, a.finvoicecode, a.finvoiceno, a.foriginalinvoicecode, a.foriginalinvoiceno, a.fmachineno, a.finvoicedata, a.fbuyername, a.fbuyertaxno, a.fbuyeraddressphone, a.fbuyeraccount, a.fsalername, \n" +
            "a.fsalertaxno, a.fsaleraccount, a.fsaleraddressphone, a.finvoiceamount, a.ftaxamount, a.ftotalamount, a.fproxymark, a.fdrawer, a.freviewer, a.fpayee,a.fremark\n" +
            ",a.finvoicestatus,a.finvaliddate, a.fcheckcode,a.fcreatetime,a.fmodifytime,a.feffectivetaxamount,a.fauthenticateflag,a.fselecttime,a.fmodifierid,a.fbillno,a.forgid,a.fsourcesys, a.fbaseinvoicetype,\n" +
            "a.fauditdate, a.fbillstatus,a.fcreatorid,a.fauditorid,b.fsignstatus,CASE  WHEN a.ftaxperiod='' THEN NULL WHEN LOCATE('-',a.ftaxperiod)> 0 AND CHAR_LENGTH(a.ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(a.ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,b.fauthdate,CASE fselectresult WHEN '1' THEN '1' WHEN '2' THEN '2' WHEN '0' THEN '' END,a.forgid,MD5(UUID()) from t_tdm_input_transit_inv a inner join t_tdm_input_transit_inv_a b on a.fid = b.fid";

    /**
     * 通行费发票迁移SQL(明细)
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_TXFFP1 = "/*dialect*/ replace into t_rim_inv_toll_item (fid,fentryid, fseq,fgoods_name,fgoods_code,fspec_model,ftax_rate,fdetail_amount,ftax_amount,fdiscount_type,fzerotaxrate_flag,fpreferential_policy,fvat_exception,fversion_no,fveh_plate,fstart_date,fend_date\n" +
            ") \n" +
            "select fid,fentryid, fseq, fgoodsname,fgoodscode,fspecmodel,ftaxrate,fdetailamount,ftaxamount,fdiscounttype,fzerotaxrateflag,fpreferentialpolicy,fvatexception,fversionno,fvehplate,fstartdate,fenddate\n" +
            "from t_tdm_tollinvoice_item";
    /**
     * 通行费发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_TXFFP2 = "/*dialect*/ replace into t_rim_invoice (fid,finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fbuyer_tax_no\n" +
            ",fsaler_name,fsaler_tax_no,finvoice_amount,ftotal_tax_amount,ftotal_amount,finvoice_status,fcreatetime,fmodifytime,fdeduction_purpose\n" +
            ",feffective_tax_amount,fauthenticate_flag,fselect_time,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid\n" +
            ",foriginal_state,ftax_period,fdeduction_flag,fcheck_status,fdelete,fexpense_status,ftax_org,fserial_no\n" +
            ") select fid,finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fbuyer_tax_no\n" +
            ",fsaler_name,fsaler_tax_no,finvoice_amount,ftotal_tax_amount,ftotal_amount,finvoice_status,fcreatetime,fmodifytime,fdeduction_purpose\n" +
            ",feffective_tax_amount,fauthenticate_flag,fselect_time,fmodifierid,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid\n" +
            ",foriginal_state,ftax_period,'1','1','1','1',ftax_org,fserial_no from t_rim_inv_toll ";

    /**
     * 二手车发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ESCFP = "/*dialect*/ replace into t_rim_inv_usedcar (fid, finvoice_code, finvoice_no, finvoice_date, fbuyer_phone_number, fbuyer_name, fbuyer_id_no, fbuyer_address, fsaler_name, fsaler_phone_number, fsaler_id_no, fsaler_address, flicense_plate_number, fregistration_number, \n" +
            "fvehicle_type, fvehicle_identification_no, fband_model, fvehicle_management_name, ftotal_amount, fauction_name, fauction_phone_number, fauction_address,fauction_taxpayer_id,fauction_bank_accout,fmarket_name,fmarket_phone_number,\n" +
            "fmarket_address,fmarket_taxpayer_id,fmarket_bank_accout,fremark,finvoice_status,fissuing_office,fdrawer,fcheck_code,fmachine_no,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,\n" +
            "fcreatorid,fauditorid,fcreatetime,fmodifytime,fmodifierid,ftax_org,fserial_no) \n" +
            "select fid, finvoicecode, finvoiceno, finvoicedate, fbuyerphonenumber, fbuyername, fbuyeridno, fbuyeraddress, fsaler_name, fsalerphonenumber, fsaleridno, fsaleraddress, flicenseplatenumber, \n" +
            "fregistrationnumber, fvehicletype, fvehicleidentificationno, fbandmodel, fvehiclemanagementname, ftotalamount, fauctionname, fauctionphonenumber, fauctionaddress, fauctiontaxpayerid,fauctionbankaccout\n" +
            ",fmarketname,fmarketphonenumber, fmarketaddress,fmarkettaxpayerid,fmarketbankaccout,fremark,finvoicestatus, fissuingoffice,fdrawer, fcheckcode, fmachineno,fbillno,forg\n" +
            ", fsourcesys,fbaseinvoicetype,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,fmodifytime,fmodifierid,forg,MD5(UUID()) from t_tdm_input_secondcar";

    /**
     * 二手车发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ESCFP1 = "/*dialect*/ replace into t_rim_invoice (fid,finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fsaler_name,ftotal_amount,finvoice_status,fbillno\n" +
            ",forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,fmodifytime,fmodifierid,fdeduction_flag,fcheck_status,fdelete,foriginal_state,fexpense_status,ftax_org,fserial_no) \n" +
            "select fid,finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fsaler_name,ftotal_amount,finvoice_status,fbillno\n" +
            ",forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,fmodifytime,fmodifierid,'1','1','1','1','1',ftax_org,fserial_no from t_rim_inv_usedcar ";

    /**
     * 其他发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_QTFP = "/*dialect*/ replace into t_rim_inv_other (fid, ftotal_amount, fremark, fmodifytime, fmodifierid, fbillno, forg_id, fresource, finvoice_type, fauditdate, fbillstatus, fcreatorid, fauditorid, fcreatetime\n" +
            ",ftax_org, fserial_no) \n" +
            "select fid, ftotalamount, fremark, fmodifytime, fmodifierid, fbillno, forg, fsourcesys, fbaseinvoicetype, fauditdate, fbillstatus, fcreatorid, fauditorid, \n" +
            "fcreatetime,forg, MD5(UUID()) from t_tdm_input_other_inv";
    /**
     * 其他发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_QTFP1 = "/*dialect*/ replace into t_rim_invoice (fid,ftotal_amount,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,fdeduction_flag,fcheck_status,fdelete,foriginal_state,fexpense_status,ftax_org,fserial_no\n" +
            ") select fid,ftotal_amount,fbillno,forg_id,fresource,finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,'1','1','1','1','1',ftax_org,fserial_no from t_rim_inv_other ";

    /**
     * 通用机打发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_TYJDFP = "/*dialect*/ replace into t_rim_inv_general (fid, fbillno,finvoice_code, finvoice_no, fbuyer_name, fbuyer_tax_no, fcheck_code, fsaler_name, fsaler_tax_no, ftotal_amount, fpayee, freviewer, fdrawer, fremark, fentrance, \n" +
            "fexit, ftime,fplace, finvoice_date, fmodifytime, forg_id, fresource, finvoice_type, fauditdate, fbillstatus,fcreatorid,fcreatetime,fmodifierid, ftax_org, fserial_no) \n" +
            "select fid,fbillno, finvoicecode, finvoiceno, fbuyername, fbuyertaxno, fcheckcode, fsalername, fsalertaxno, ftotalamount, fpayee, freviewer, fdrawer, \n" +
            "fremark, fentrance, fexit, ftime, fplace, finvoicedate, fmodifytime, forg, fsourcesys,fbaseinvoicetype\n" +
            ",fauditdate,fbillstatus, fcreatorid,fcreatetime,fmodifierid, forg, MD5(UUID()) from t_tdm_input_gnrlmachine ";
    /**
     * 通用机打发票迁移SQL（生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_TYJDFP1 = "/*dialect*/ replace into t_rim_invoice (fid,fbillno,finvoice_code,finvoice_no,fbuyer_name,fbuyer_tax_no,fsaler_name,fsaler_tax_no,ftotal_amount,forg_id,fresource,finvoice_type,fauditdate,fbillstatus\n" +
            ",fcreatorid,fcreatetime,fmodifierid,fdeduction_flag,fcheck_status,fdelete,foriginal_state,fexpense_status,ftax_org,fserial_no\n" +
            ") select fid, fbillno,finvoice_code,finvoice_no,fbuyer_name,fbuyer_tax_no,fsaler_name,fsaler_tax_no,ftotal_amount,forg_id,fresource,finvoice_type,fauditdate,fbillstatus\n" +
            ",fcreatorid,fcreatetime,fmodifierid,'1','1','1','1','1',ftax_org,fserial_no from t_rim_inv_general ";

    /**
     * 机动车发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_JDCFP = "/*dialect*/  replace into t_rim_inv_motor (fid, finvoice_code, finvoice_no, foriginal_invoice_code, foriginal_invoice_no, fmachine_no, finvoice_date, fbuyer_name, fbuyer_cardno, fbuyer_tax_no, fsaler_name, fsaler_tax_no, fsaler_account, fsaler_phone, \n" +
            "fsaler_address, fsaler_bank_name,fvehicle_type, fbrand_model, fproducing_area, fcertificate_num, fimport_certificate, fcommodity_inspection_num, fengine_num, fvehicle_identification_code,ftax_rate,ftotal_tax_amount,fover_tax_code,ftax_authority_code,\n" +
            "ftax_authority_name,finvoice_amount,ftotal_ton,flimite_people,fproxy_mark,fdrawer,fremark,finvoice_status,finvalid_date,fcheck_code,fcreatetime,fmodifytime,ftotal_amount,feffective_tax_amount,fauthenticate_flag,fselect_time,fauthenticate_time,ftax_period\n" +
            ",fbillno,forg_id,fresource,finvoice_type,fdeduction_purpose,foriginal_state,fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid, ftax_org, fserial_no) \n" +
            "select a.fid, a.finvoicecode, a.finvoiceno, a.foriginalinvoicecode, a.foriginalinvoiceno, a.fmachineno, a.finvoicedata, a.fbuyername, a.fbuyercardno, a.fbuyertaxno, a.fsalername, a.fsalertaxno, \n" +
            "a.fsaleraccount, a.fsalerphone, a.fsaleraddress, a.fsalerbankname, a.fvehicletype, a.fbrandmodel, a.fproducingarea, a.fcertificatenum, a.fimportcertificate,a.fcommodityinspectionnum\n" +
            ",a.fenginenum,a.fvehicleidenticode, a.ftaxrate,a.ftaxamount,b.fovertaxcode,b.ftaxauthoritycode,b.ftaxauthorityname,a.finvoiceamount,b.ftotalton,a.flimitepeople,a.fproxymark, a.fdrawer,\n" +
            "a.fremark, a.finvoicestatus,b.finvaliddate,b.fcheckcode,a.fcreatetime,a.fmodifytime,a.ftotalamount,a.feffectivetaxamount,a.fauthenticateflag,a.fselecttime,a.fselectauthenticatetime,CASE  WHEN b.ftaxperiod='' THEN NULL WHEN LOCATE('-',b.ftaxperiod)> 0 AND CHAR_LENGTH(b.ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(b.ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END, a.fbillno\n" +
            ",a.forgid,b.fsourcesys,b.fbaseinvoicetype,CASE b.fselectresult WHEN '1' THEN '1' WHEN '2' THEN '2' WHEN '0' THEN '' END,b.fsignstatus,a.fauditdate,a.fbillstatus,a.fcreatorid,a.fauditorid,a.fmodifierid,a.forgid,MD5(UUID()) from t_tdm_input_vehicle_inv a inner join t_tdm_input_vehicle_inv_a b on a.fid = b.fid ";
    /**
     * 机动车发票SQL(生成到原始消息表)
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_JDCFP1 = "/*dialect*/ replace into t_rim_invoice (fid, finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fbuyer_tax_no,fsaler_name,fsaler_tax_no,ftotal_tax_amount,finvoice_amount,finvoice_status\n" +
            ",ftotal_amount,feffective_tax_amount,ftax_period,fbillno,forg_id,fresource,finvoice_type,foriginal_state,fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid,fdeduction_flag,fcheck_status,fdelete,fexpense_status,fauthenticate_flag,fdeduction_purpose,ftax_org,fserial_no\n" +
            ") select fid,finvoice_code,finvoice_no,finvoice_date,fbuyer_name,fbuyer_tax_no,fsaler_name,fsaler_tax_no,ftotal_tax_amount,finvoice_amount,finvoice_status\n" +
            ",ftotal_amount,feffective_tax_amount,ftax_period,fbillno,forg_id,fresource,finvoice_type,foriginal_state,fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid,'1','1','1','1',fauthenticate_flag,fdeduction_purpose,ftax_org,fserial_no from t_rim_inv_motor ";

    /**
     * 定额发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_DEFP = "/*dialect*/ replace into t_rim_inv_quota (fid, finvoice_code, finvoice_no, fsaler_name, fsaler_tax_no, ftotal_amount, fremark, fplace, fmodifytime, fmodifierid, fbillno, forg_id, fresource, finvoice_type, \n" +
            "fauditdate, fbillstatus, fcreatorid, fauditorid, fcreatetime, ftax_org, fserial_no) \n" +
            "select fid, finvoicecode, finvoiceno, fsalername, fsalertaxno, ftotalamount, fremark, fplace, fmodifytime, fmodifierid, fbillno, forg, \n" +
            "fsourcesys, fbaseinvoicetype, fauditdate, fbillstatus, fcreatorid, fauditorid, fcreatetime, forg, MD5(UUID()) from t_tdm_input_fixed_inv";
    /**
     * 定额发票SQL(生成到原始消息表)
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_DEFP1 = "/*dialect*/ replace into t_rim_invoice (fid,finvoice_code,finvoice_no,fsaler_name,fsaler_tax_no,ftotal_amount,fmodifierid,fbillno,forg_id,fresource\n" +
            ",finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,fdeduction_flag,fcheck_status,fdelete,foriginal_state,fexpense_status,ftax_org,fserial_no\n" +
            ") select fid,finvoice_code,finvoice_no,fsaler_name,fsaler_tax_no,ftotal_amount,fmodifierid,fbillno,forg_id,fresource\n" +
            ",finvoice_type,fauditdate,fbillstatus,fcreatorid,fauditorid,fcreatetime,'1','1','1','1','1',ftax_org,fserial_no from t_rim_inv_quota ";
    /**
     * 增值税普通发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSPTP = " /*dialect*/ replace into t_rim_inv_ordinary (fid, finvoice_code, finvoice_no, finvoice_date, fcheck_code, fsaler_name, fsaler_tax_no, fsaler_address_phone, fsaler_account, fbuyer_name, fbuyer_tax_no, fbuyer_address_phone, fbuyer_account, finvoice_amount, \n" +
            "ftotal_tax_amount, ftotal_amount, fremark, fmachine_no, fproxy_mark, fdrawer, freviewer, fpayee, finvoice_status,ftype,foriginal_invoice_code,foriginal_invoice_no,finvalid_date,\n" +
            "fcreatetime,fmodifytime,ftransport_deduction,faccount_date,ftax_period,fexpense_status,fbillno,forg_id,fresource,finvoice_type,foriginal_state,fauditdate,fbillstatus\n" +
            ",fcreatorid,fauditorid,fmodifierid,feffective_tax_amount,ftax_org,fdeduction_flag,fserial_no) \n" +
            "select fid, finvoicecode, finvoiceno, finvoicedata, fcheckcode, fsalername, fsalertaxno, fsaleraddressphone, fsaleraccount, fbuyername, fbuyertaxno, fbuyeraddressphone, fbuyeraccount, \n" +
            "finvoiceamount, ftaxamount, ftotalamount, fremark, fmachineno, fproxymark, fdrawer, freviewer, fpayee,finvoicestatus\n" +
            ",fopentype,foriginalinvoicecode, foriginalinvoiceno,finvaliddate,fcreatetime,fmodifytime,CASE WHEN ftaxperiod is not null and fauthenticateflag in ('2','3') then '1' else '0' end,CASE faccountsperiod WHEN '' THEN NULL ELSE CONCAT(faccountsperiod,'-01 00:00:00') END,CASE  WHEN ftaxperiod='' THEN NULL WHEN LOCATE('-',ftaxperiod)> 0 AND CHAR_LENGTH(ftaxperiod) IN (6,7,8) THEN  FROM_UNIXTIME(UNIX_TIMESTAMP(CONCAT(ftaxperiod,'-01')),'%Y-%m-%d %H:%i:%s')\n" +
            " ELSE '1949-10-01 00:00:00' END,faccountssign,fbillno, forgid,\n"+
            "fsourcesys, fbaseinvoicetype,'1',fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid, CASE fbaseinvoicetype WHEN '961634333825754112' THEN ftaxamount ELSE 0.0 END,forgid,'0',MD5(UUID()) from t_tdm_input_plain_invoice";

    /**
     * 增值税普通发票迁移SQL（明细）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSPTP1 = " /*dialect*/ replace into t_rim_inv_ordinary_item (fid,fentryid, fseq, fgoods_name, fspec_model, funit_price, fnum, ftax_rate, funit, fdetail_amount, ftax_amount,fgoods_code, fdiscount_type, fzerotaxrate_flag, fvat_exception, \n" +
            "fpreferential_policy,fversion_no) \n" +
            "select fid, fentryid, fseq, fgoodsname, fspecmodel, funitprice, fcount, ftaxrate, funit, fdetailamount, ftaxamount,fgoodscode,fdiscounttype, fzerotaxrateflag, \n" +
            "fvatexception, fpreferentialpolicy, fversionno from t_tdm_speinvoice_item";

    /**
     * 增值税普通发票（选择字段生成到原始消息表）
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_ZZSPTP2 = " /*dialect*/ replace into t_rim_invoice (fid, finvoice_code,finvoice_no,finvoice_date,fsaler_name,fsaler_tax_no,fbuyer_name,fbuyer_tax_no,finvoice_amount,ftotal_tax_amount\n" +
            ",ftotal_amount,finvoice_status,ftransport_deduction,faccount_date,ftax_period,fexpense_status,fbillno,forg_id,fresource,finvoice_type,foriginal_state\n" +
            ",fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid,fdeduction_flag,fcheck_status,fdelete,feffective_tax_amount,ftax_org,fserial_no\n" +
            ") select fid,finvoice_code,finvoice_no,finvoice_date,fsaler_name,fsaler_tax_no,fbuyer_name,fbuyer_tax_no,finvoice_amount,ftotal_tax_amount\n" +
            ",ftotal_amount,finvoice_status,ftransport_deduction,faccount_date,ftax_period,'1',fbillno,forg_id,fresource,finvoice_type,foriginal_state\n" +
            ",fauditdate,fbillstatus,fcreatorid,fauditorid,fmodifierid,fdeduction_flag,'1','1',feffective_tax_amount,ftax_org,fserial_no from t_rim_inv_ordinary ";

    /** 普通发票旅客运输服务抵扣标记更新（前） */
    private static final String TAX_ZZSPTP3_QIAN = " /*dialect*/ UPDATE t_rim_inv_ordinary c INNER JOIN (SELECT DISTINCT(a.fid) AS fid FROM t_tdm_input_plain_invoice a INNER JOIN t_tdm_speinvoice_item b ON a.fid = b.fid AND a.fbaseinvoicetype = 961634333825754112 AND a.finvoicedata >= '2019-04-01 00:00:00'  ";

    /**
     * Filled by calling the getter during class initialization. TAX_ZZSPTP3_QIAN is a single
     * string literal, so it is a compile-time constant and already holds its text at this point. A
     * non-constant piece declared after this field would still be null here, and String.format
     * would write the word null into the SQL. The same holds for the head and tail pieces behind
     * TAX_FJFP, TAX_HCPFP and TAX_LKYSFP, which are concatenations of literals declared above
     * their fields.
     */
    public static final String TAX_ZZSPTP3 = getTAX_ZZSPTP3();

    /**
     * Builds an UPDATE that sets fdeduction_flag to '1' on rows of t_rim_inv_ordinary whose fid
     * appears in a derived table d. d holds the distinct fids of t_tdm_input_plain_invoice rows
     * that have one fixed fbaseinvoicetype value and an finvoicedata at or after a cut-off. These
     * are joined to t_tdm_speinvoice_item lines whose goods name passes the text tests. DISTINCT
     * keeps one row per invoice, so an invoice with several matching lines is joined to c only
     * once. Only existing rows change, so TAX_ZZSPTP must already have filled t_rim_inv_ordinary,
     * where it starts every row's flag at '0'.
     */
    public static String getTAX_ZZSPTP3() {
        // The builder takes one append and adds nothing, so the method returns exactly the
        // formatted text. TAX_ZZSPTP2 copies fdeduction_flag from t_rim_inv_ordinary into
        // t_rim_invoice. The flag set here therefore reaches t_rim_invoice only when this update
        // runs before TAX_ZZSPTP2.
        StringBuilder insertSql = new StringBuilder();
        // The template, looked up under key DataTypeSelectSqlConstant_0, has only %1$s. The head
        // goes first, and the conditions that follow continue the inner join's ON clause, which
        // the head leaves open after its trailing space. A line qualifies when its goods name
        // contains both 运输服务 (transport service) and 客运 (passenger transport) and contains neither
        // 港澳台 (Hong Kong, Macao and Taiwan) nor 国际 (international). A name with the first two
        // qualifies, but adding 国际 fails the last LOCATE test. A NULL name makes every LOCATE
        // NULL, so that line never qualifies.
        insertSql.append(String.format(ResManager.loadKDString("%1$s AND LOCATE('运输服务',b.fgoodsname)> 0 AND LOCATE('客运',b.fgoodsname)>0 AND LOCATE('港澳台',b.fgoodsname) = 0  AND LOCATE('国际',b.fgoodsname) = 0) d ON c.fid = d.fid SET c.fdeduction_flag = '1'", "DataTypeSelectSqlConstant_0", "taxc-tdm-formplugin", new Object[0]), TAX_ZZSPTP3_QIAN));
        // Returns the assembled UPDATE, which TAX_ZZSPTP3 holds from class initialization onward.
        // The closing parenthesis, the d alias, the ON c.fid = d.fid condition and the SET clause
        // all come from the looked-up template. Lookup text that leaves any of them out gives a
        // statement that does not parse, since the head alone stops partway through the join
        // condition.
        return insertSql.toString();
    }

    /**
     * 销项发票迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_XXSJQYFP = "/*dialect*/ INSERT IGNORE INTO t_sim_vatinvoice \n" +
            "(fid,\n" +
            "fbillno,\n" +
            "fmodifierid,\n" +
            "fmodifytime,\n" +
            "fcreatetime,\n" +
            "fissuetype,\n" +
            "finvoicecode,\n" +
            "finvoiceno,\n" +
            "fissuetime,\n" +
            "fsalername,\n" +
            "fsalertaxno,\n" +
            "fsaleraddr,\n" +
            "fsalerbank,\n" +
            "fbuyername,\n" +
            "fbuyertaxno,\n" +
            "fbuyerbank,\n" +
            "finvoiceamount,\n" +
            "ftotaltax,\n" +
            "ftotalamount,\n" +
            "fremark,\n" +
            "fdrawer,\n" +
            "freviewer,\n" +
            "fpayee,\n" +
            "finvoicestatus,\n" +
            "foriginalinvoiceno,\n" +
            "foriginalinvoicecode,\n" +
            "fcheckcode,\n" +
            "forgid,\n" +
            "fsystemsource,\n" +
            "finvoicetype,\n" +
            "fbaseinvoicetype,\n" +
            "fmaintaxorg\n) \n" +
            "SELECT \n" +
            "fid,\n" +
            "fbillno,\n" +
            "fmodifierid,\n" +
            "fmodifytime,\n" +
            "fcreatetime,\n" +
            "finvoicetype,\n" +
            "finvoicecode,\n" +
            "finvoiceno,\n" +
            "finvoicedate,\n" +
            "fsalername,\n" +
            "fsalertaxno,\n" +
            "fsaleraddressphone,\n" +
            "fsaleraccount,\n" +
            "fbuyername,\n" +
            "fbuyertaxno,\n" +
            "fbuyeraccount,\n" +
            "finvoiceamount,\n" +
            "ftaxamount,\n" +
            "ftotalamount,\n" +
            "fremark,\n" +
            "fdrawer,\n" +
            "freviewer,\n" +
            "fpayee,\n" +
            "CASE finvoicestatus WHEN '0' THEN '0' WHEN '2' THEN '6' WHEN '3' THEN '3' else finvoicestatus END,\n" +
            "foriginalinvoiceno,\n" +
            "foriginalinvoicecode,\n" +
            "fcheckcode,\n" +
            "forgid,\n" +
            "fsourcesys,\n" +
            "CASE fbaseinvoicetype WHEN '961634333825754112' THEN '026' WHEN '961639799666521088' THEN '007' WHEN '961639304377984000' THEN '028' WHEN '961640097369875456' THEN '004' END,\n" +
            "fbaseinvoicetype,\n" +
            "forgid\n" +
            "FROM t_tdm_invoice_output t " +
            " WHERE NOT EXISTS (\n" +
            "SELECT fid FROM t_sim_vatinvoice WHERE finvoicecode = t.finvoicecode AND " +
            " finvoiceno = t.finvoiceno)";


    /**
     * 销项发票扩展迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_XXSJQYFP1 = "/*dialect*/ INSERT IGNORE INTO t_sim_vatinvoice_e \n" +
            "(fid,\n" +
            "fjqbh,\n" +
            "finvaliddate,\n" +
            "ffileurl,\n" +
            "fissuestatus\n) \n" +
            "SELECT \n" +
            "fid,\n" +
            "fmachineno,finvaliddate,fpdfurl\n" +
            ",'0'\n"+
            "FROM t_tdm_invoice_output";


    /**
     * 销项发票明细迁移SQL
     */
    @SuppressWarnings({"kd.taxc.base.PojoQuery"})
    public static final String TAX_XXSJQYFP2 = "/*dialect*/ insert ignore into t_sim_vatinvoice_item (\n" +
            "fid,\n" +
            "fentryid,\n" +
            "fseq,\n" +
            "famount,\n" +
            "frowtype,\n" +
            "fgoodsname,\n" +
            "funitprice,\n" +
            "fnum,\n" +
            "fspecification,\n" +
            "ftax,\n" +
            "ftaxrate,\n" +
            "funit,\n" +
            "fgoodscode,\n" +
            "ftaxpremark,\n" +
            "fzzstsgl,\n" +
            "fzxbm\n" +
            ")\n" +
            "select \n" +
            "fid,\n" +
            "fentryid,\n" +
            "fseq,\n" +
            "famount,\n" +
            "fdiscounttype,\n" +
            "fgoodsname,\n" +
            "funitprice,\n" +
            "fcount,\n" +
            "fspecmodel,\n" +
            "ftaxamount,\n" +
            "case ftaxrate when '0.0000000000' then '0' else truncate(ftaxrate,2) end,\n" +
            "funit,\n" +
            "fgoodscode,\n" +
            "fpreferentialpolicy,\n" +
            "fvatexception,\n" +
            "fzxbm\n" +
            "from t_tdm_invoiceoutput_item ";

}
