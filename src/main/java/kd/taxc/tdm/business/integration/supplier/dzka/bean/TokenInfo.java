package kd.taxc.tdm.business.integration.supplier.dzka.bean;

/**
 * The authorisation the electronic port (南方电子口岸) gives an organisation: the token its pages
 * are opened with.
 */
public class TokenInfo {

    private final String token;

    public TokenInfo(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
