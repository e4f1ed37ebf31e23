/*
 * Stand-in for the operator's balance service, which can't be had here. It serves the widget's
 * balance request on a loopback port from a data file of accounts (stubs/balance-service/accounts.json):
 * the figures of the number asked for (linkedNumber, else MSISDN) with responseCode "1"
 * when the appKey is the one stored for MSISDN, responseCode "2" when it is not, and HTTP 404 for
 * a number that it does not hold.
 */
package balanceservice;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BalanceService {
    public static final String PATH = "/RetrieveBalanceDetailsMobileApp_PS_1.1";

    public static HttpServer start(int port, Path accountsFile) throws IOException, JSONException {
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(accountsFile), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String msisdn = request.optString("MSISDN");
                JSONObject owner = accounts.optJSONObject(msisdn);
                JSONObject asked = accounts.optJSONObject(request.isNull("linkedNumber") ? msisdn : request.getString("linkedNumber"));
                if (owner == null || asked == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                JSONObject summary = new JSONObject();
                if (owner.getString("appKey").equals(request.optString("appKey"))) {
                    summary.put("responseCode", "1")
                            .put("OS_SUB_TYPE", asked.getString("OS_SUB_TYPE"))
                            .put("OS_PROD_DESC", asked.getString("OS_PROD_DESC"))
                            .put("return", new JSONObject().put("balance",
                                    new JSONObject().put("accounts", asked.getJSONObject("accounts"))));
                } else {
                    summary.put("responseCode", "2");
                }
                byte[] body = new JSONObject().put("GetSummaryResponse", summary).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
