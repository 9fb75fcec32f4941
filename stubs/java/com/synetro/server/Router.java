/*
 * Part of the stand-in for the app's API server, upload host and file host, which can't be had:
 * a tiny router from "VERB path/{var}" patterns to handlers, with the request and error types.
 */
package com.synetro.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

final class Router {

    interface Handler {
        Object handle(Req r);
    }

    /** An HTTP error answer with its JSON body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> body;

        ApiError(int status, Map<String, Object> body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }

        /** OAuth-style body {"error", "error_description"}. */
        static ApiError of(int status, String error, String description) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", error);
            body.put("error_description", description);
            return new ApiError(status, body);
        }
    }

    /** One API call: path variables, form/query parameters, JSON body and the signed-in user. */
    static final class Req {
        final Map<String, String> vars = new HashMap<>();
        final Map<String, String> params;
        final JsonNode json;
        Store.User user;

        Req(Map<String, String> params, JsonNode json) {
            this.params = params;
            this.json = json;
        }

        String var(String name) {
            return vars.get(name);
        }

        /** The parameter, trimmed; null when absent or blank. */
        String param(String name) {
            String v = params.get(name);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        }

        String need(String name) {
            String v = param(name);
            if (v == null) throw ApiError.of(400, "invalid_request", "Missing parameter " + name);
            return v;
        }

        Boolean bool(String name) {
            String v = param(name);
            return v == null ? null : v.equalsIgnoreCase("true") || v.equals("1");
        }

        Double number(String name) {
            String v = param(name);
            try {
                return v == null ? null : Double.valueOf(v);
            } catch (NumberFormatException e) {
                throw ApiError.of(400, "invalid_request", "Parameter " + name + " is not a number");
            }
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean authenticated;
        final Handler handler;

        Route(String method, String pattern, boolean authenticated, Handler handler) {
            this.method = method;
            this.segments = pattern.split("/");
            this.authenticated = authenticated;
            this.handler = handler;
        }

        boolean matches(String[] path, Map<String, String> vars) {
            if (path.length != segments.length) return false;
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) vars.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                else if (!segments[i].equals(path[i])) return false;
            }
            return true;
        }
    }

    interface Authenticator {
        Store.User user();
    }

    private final List<Route> routes = new ArrayList<>();

    void get(String pattern, Handler h) {
        routes.add(new Route("GET", pattern, true, h));
    }

    void post(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, true, h));
    }

    /** A POST answered without a bearer token. */
    void open(String pattern, Handler h) {
        routes.add(new Route("POST", pattern, false, h));
    }

    /** Runs the first route whose pattern and verb match; earlier routes win. */
    Object dispatch(String method, String path, Req req, Authenticator auth) {
        String[] parts = path.split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> vars = new HashMap<>();
            if (!route.matches(parts, vars)) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            req.vars.putAll(vars);
            if (route.authenticated) req.user = auth.user();
            return route.handler.handle(req);
        }
        throw pathKnown ? ApiError.of(405, "method_not_allowed", method + " is not allowed on " + path)
                : ApiError.of(404, "not_found", "No endpoint " + path);
    }
}
