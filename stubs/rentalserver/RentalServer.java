/*
 * Runs a small HTTP server on the loopback address that answers rental calls from cars and
 * sessions held in memory. A POST to a path ending in /Eup_RentalCar_SOAP reads form field Param
 * as JSON and dispatches on MethodName; a missing Param, bad JSON or an unknown method gives
 * status 0 with the message. Starting sets rentalIsStart and returning sets returned, each at most
 * once, and returned cars drop out of the usable list. The bluetooth lookup needs a known session
 * in the authorization header, answers 401 or 404 otherwise, and takes the last matching car; the
 * given JSONObjects are changed in place.
 */
package rentalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * STAND-IN for the rental server that BleActivity talks to (BleActivity.strURL,
 * https://rentalcar.example:8444/Eup_RentalCar_SOAP), which can't be had here. A small working
 * server on this machine's loopback address; point BleActivity.strURL at {@link #baseUrl()}.
 * <ul>
 * <li>POST {base}/Eup_RentalCar_SOAP, form field Param = JSON with MethodName:
 * GetUsableRentalCarList (employeeId), StartToUseRentalCar and ReturnRentalCar (rentalCarId).</li>
 * <li>GET {base}/app/rental/bluetooth/{unicode}, header authorization = a known session.</li>
 * </ul>
 * Cars are JSON objects with the fields of the car list (rentalCarId, rentalCarNumber,
 * rentalCarUnicode, rentalStartTime, rentalEndTime, rentalIsStart) plus employeeId, bluetoothId
 * and carTypeName; they and the sessions come from the caller or from a data file (see main).
 */
public class RentalServer {

    private final List<JSONObject> cars = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    private HttpServer server;

    public synchronized void addCar(JSONObject car) {
        cars.add(car);
    }

    public synchronized void addSession(String session) {
        sessions.add(session);
    }

    public synchronized JSONObject car(String rentalCarId) {
        for (JSONObject car : cars) {
            if (car.optString("rentalCarId").equals(rentalCarId)) {
                return car;
            }
        }
        return null;
    }

    public RentalServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/Eup_RentalCar_SOAP";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int marker = path.indexOf("/app/rental/bluetooth/");
        if (method.equals("POST") && path.endsWith("/Eup_RentalCar_SOAP")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, 200, soap(formField(body, "Param")));
        } else if (method.equals("GET") && marker >= 0) {
            String unicode = path.substring(marker + "/app/rental/bluetooth/".length());
            bluetooth(exchange, unicode, exchange.getRequestHeaders().getFirst("authorization"));
        } else {
            reply(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private synchronized JSONObject soap(String param) throws JSONException {
        try {
            if (param == null) {
                throw new JSONException("Param is required");
            }
            JSONObject request = new JSONObject(param);
            String methodName = request.getString("MethodName");
            if (methodName.equals("GetUsableRentalCarList")) {
                String employeeId = request.getString("employeeId");
                JSONArray result = new JSONArray();
                for (JSONObject car : cars) {
                    if (car.optString("employeeId").equals(employeeId) && !car.optBoolean("returned")) {
                        result.put(listed(car));
                    }
                }
                return new JSONObject().put("status", 1).put("result", result);
            }
            if (methodName.equals("StartToUseRentalCar") || methodName.equals("ReturnRentalCar")) {
                boolean start = methodName.equals("StartToUseRentalCar");
                JSONObject car = car(request.getString("rentalCarId"));
                String result = "FAIL";
                // A rental starts once, and only a started rental can be returned.
                if (car != null && !car.optBoolean("returned") && car.optBoolean("rentalIsStart") != start) {
                    car.put(start ? "rentalIsStart" : "returned", true);
                    result = "SUCCESS";
                }
                return new JSONObject().put("status", 1).put("result", result);
            }
            throw new JSONException("unknown MethodName " + methodName);
        } catch (JSONException e) {
            return new JSONObject().put("status", 0).put("error", e.getMessage());
        }
    }

    private static JSONObject listed(JSONObject car) throws JSONException {
        JSONObject model = new JSONObject();
        for (String key : new String[]{"rentalCarId", "rentalCarNumber", "rentalCarUnicode",
                "rentalStartTime", "rentalEndTime", "rentalIsStart"}) {
            model.put(key, car.opt(key));
        }
        return model;
    }

    private void bluetooth(HttpExchange exchange, String unicode, String authorization) throws IOException, JSONException {
        JSONObject found = null;
        synchronized (this) {
            if (authorization == null || !sessions.contains(authorization)) {
                reply(exchange, 401, new JSONObject().put("responseMsg", "UNAUTHORIZED"));
                return;
            }
            for (JSONObject car : cars) {
                if (car.optString("rentalCarUnicode").equals(unicode)) {
                    found = car;
                }
            }
        }
        if (found == null) {
            reply(exchange, 404, new JSONObject().put("responseMsg", "NOT_FOUND"));
            return;
        }
        JSONObject result = new JSONObject()
                .put("bluetoothId", found.getString("bluetoothId"))
                .put("carTypeName", found.getString("carTypeName"));
        reply(exchange, 200, new JSONObject().put("responseMsg", "SUCCESS").put("result", result));
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Started alone: {@code RentalServer <port> <data file>}, the file holding
     * {"sessions":[…],"cars":[…]}.
     */
    public static void main(String[] args) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        RentalServer rentalServer = new RentalServer();
        JSONArray cars = data.getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++) {
            rentalServer.addCar(cars.getJSONObject(i));
        }
        JSONArray sessions = data.getJSONArray("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            rentalServer.addSession(sessions.getString(i));
        }
        rentalServer.start(Integer.parseInt(args[0]));
        System.out.println("Rental server stand-in at " + rentalServer.baseUrl());
    }
}
