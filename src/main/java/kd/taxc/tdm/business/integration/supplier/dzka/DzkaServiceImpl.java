/*
 * Authorises an organisation at the electronic port. getAuthInfo reads the address from the
 * supplier settings, looks up the org's number, posts it as {"orgnumber": ...} through post and
 * turns the JSON answer into a TaxResult. Each of these ends in a failed result with a localised
 * reason: a missing address, an unknown or null org id, an I/O or JSON parsing error, or an answer
 * without success or with a blank token; the last two go through refused. Only a successful answer
 * with a token gives a TokenInfo.
 */
package kd.taxc.tdm.business.integration.supplier.dzka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tdm.business.integration.helper.SupplierSettingHelper;
import kd.taxc.tdm.business.integration.supplier.dzka.bean.TokenInfo;
import kd.taxc.tdm.business.integration.supplier.dzka.helper.DzkaHelper;

/**
 * The electronic port (南方电子口岸, DZKA) service: the organisation, named by its number, is
 * authorised at the port's authorisation address (setting DZKA_URL_AUTH), which answers
 * {"success": true, "token": ...} or {"success": false, "message": ...}.
 */
public class DzkaServiceImpl {

    private static final String MODULE = "taxc-tdm-business";
    /**
     * Milliseconds: 5 s to connect and 10 s for the answer. A timeout raises an IOException, which
     * getAuthInfo reports as a refusal.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    /** Authorises the organisation; fails with the reason when the port is not set up, unreachable or refuses. */
    public static TaxResult<TokenInfo> getAuthInfo(Long orgId) {
        String authUrl = SupplierSettingHelper.getSetting(DzkaHelper.URL_AUTH);
        if (authUrl == null) {
            return TaxResult.fail(ResManager.loadKDString("未配置南方电子口岸授权地址。", "DzkaServiceImpl_0", MODULE, new Object[0]), null);
        }
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bos_org", "number", new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            return TaxResult.fail(String.format(ResManager.loadKDString("组织%s不存在。", "DzkaServiceImpl_1", MODULE, new Object[0]), orgId), null);
        }
        JSONObject request = new JSONObject();
        request.put("orgnumber", org.getString("number"));
        JSONObject answer;
        try {
            // The body of an error status is parsed too, so a port that replies 4xx or 5xx with a
            // JSON message still passes that message on as the reason.
            answer = JSON.parseObject(post(authUrl, request.toJSONString()));
        } catch (IOException | JSONException e) {
            return refused(e.getMessage());
        }
        String token = answer == null ? null : answer.getString("token");
        // Success without a token counts as refused, with the answer's message as the reason when
        // it has one.
        if (answer == null || !answer.getBooleanValue("success") || StringUtils.isBlank(token)) {
            return refused(answer == null ? null : answer.getString("message"));
        }
        return TaxResult.success(new TokenInfo(token));
    }

    private static TaxResult<TokenInfo> refused(String reason) {
        // A null reason becomes empty, so the message then ends at the colon.
        return TaxResult.fail(String.format(ResManager.loadKDString("南方电子口岸授权失败：%s", "DzkaServiceImpl_2", MODULE, new Object[0]),
                reason == null ? "" : reason), null);
    }

    /** Posts the JSON body and returns the answer's body, of a failed request too. */
    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The body is written and its stream closed before getResponseCode, which sends the
            // request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Statuses of 400 and above are read from the error stream. That stream can be null
            // when there is no body, and that case is raised as an IOException naming the status.
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream answer = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                answer.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Disconnect runs on every path, including a thrown IOException.
            connection.disconnect();
        }
    }
}
