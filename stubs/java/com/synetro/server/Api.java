/*
 * Part of the stand-in for the app's API server, upload host and file host, which can't be had:
 * the endpoints (paths relative to /api/), their rules, and the JSON views of the state, with the
 * names that the app's Jackson and Gson models read. Times are Unix seconds.
 */
package com.synetro.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.synetro.server.Router.ApiError;
import com.synetro.server.Router.Req;
import com.synetro.server.Store.Asset;
import com.synetro.server.Store.Cluster;
import com.synetro.server.Store.Comment;
import com.synetro.server.Store.Email;
import com.synetro.server.Store.Event;
import com.synetro.server.Store.InvitationCode;
import com.synetro.server.Store.Member;
import com.synetro.server.Store.MembershipRequest;
import com.synetro.server.Store.Phone;
import com.synetro.server.Store.Post;
import com.synetro.server.Store.User;

/**
 * Answers the app's API calls from state held in one in-memory Store, with no database, mail, SMS
 * or push service behind it. call() drops empty path segments and URL-decodes the rest. While
 * holding the store's lock, it lets the Router choose a handler and passes authenticate() as a
 * supplier, so the bearer token is checked only when the Router asks for it. upload(), file(),
 * verifyEmail(), messages(), pushRegistrations() and printMessages() serve the upload host, the
 * file host and test helpers under that same lock. Handlers change the Store objects in place and
 * answer with maps built by obj(); store times are milliseconds, which the views divide by 1000.
 */
final class Api {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String MILESTONE = "__milestone__";
    private static final int THUMBNAIL_SIZE = 640, FULLSIZE_MAX = 2048, DEFAULT_PAGE = 20;

    private final String base; // http://127.0.0.1:PORT
    private final ObjectMapper mapper;
    private final Pattern callback;
    private final Store store = new Store();
    private final Router router = new Router();

    Api(String base, ObjectMapper mapper) {
        this.base = base;
        this.mapper = mapper;
        // The upload host recognises only callback URLs that this class handed out in matchAssets,
        // built on the same base. An asset's key in the query is what stands in for authentication
        // of an upload.
        this.callback = Pattern.compile(Pattern.quote(base + "/api/assets/") + "([^/?]+)/uploaded\\?key=([0-9a-f]+)");
        routes();
    }

    private void routes() {
        Router r = router;
        r.open("oauth/token", this::token);
        r.open("users", this::signUp);
        r.open("password/reset", this::resetPassword);
        r.post("user/autologin_token", q -> obj("token", issue(store.autologinTokens, q.user)));
        r.get("user", q -> userDetails(q.user));
        r.post("user", this::editUser);
        r.post("user/emails", this::addEmail);
        r.post("user/emails/delete", this::deleteEmail);
        r.post("user/emails/primary", this::primaryEmail);
        r.post("user/emails/resend_verification", this::resendVerification);
        r.post("user/phones/verification_code", this::phoneCode);
        r.post("user/phones", this::addPhone);
        r.post("user/phones/delete", this::deletePhone);
        r.post("user/phones/primary", this::primaryPhone);
        r.post("user/push/register", q -> {
            q.user.pushRegistrations.add(q.need("registration_id"));
            return obj();
        });
        r.post("user/push/unregister", q -> {
            q.user.pushRegistrations.remove(q.need("registration_id"));
            return obj();
        });
        r.get("user/contacts", this::contacts);
        r.get("clusters", this::listClusters);
        r.post("clusters", this::createCluster);
        r.get("clusters/{id}", q -> detail(cluster(q), q.user));
        r.post("clusters/{id}", this::editCluster);
        r.post("clusters/{id}/permission_settings", this::permissionSettings);
        r.post("clusters/{id}/banner", this::banner);
        r.post("clusters/{id}/archive", this::archive);
        r.post("clusters/{id}/leave", this::leave);
        r.post("clusters/{id}/mute", this::mute);
        r.post("clusters/{id}/visit", this::visit);
        r.get("clusters/{id}/feed", this::feed);
        r.get("clusters/{id}/photos", this::listPosts);
        r.post("clusters/{id}/posts", this::postAssets);
        r.post("clusters/{id}/notes", this::postNote);
        r.post("clusters/{id}/locations", this::postLocation);
        r.post("clusters/{id}/members", this::addMembers);
        r.post("clusters/{id}/members/send_pending", this::sendPending);
        r.post("clusters/{id}/members/remove", this::removeMember);
        r.post("clusters/{id}/members/nudge", this::nudge);
        r.post("clusters/{id}/members/promote", q -> setAdmin(q, true));
        r.post("clusters/{id}/members/demote", q -> setAdmin(q, false));
        r.get("clusters/{id}/members/{userId}/stats", this::stats);
        r.post("clusters/{id}/membership_requests", this::requestAccess);
        r.post("clusters/{id}/membership_requests/{requestId}/remove", this::removeRequest);
        r.get("invitation_codes/id/{id}", this::invitationCodeById);
        r.get("invitation_codes/{code}", this::invitationCode);
        r.post("invitation_codes/{code}/accept", this::acceptInvitation);
        r.post("assets", this::matchAssets);
        r.get("photos/{id}", q -> {
            Post p = visiblePost(q);
            return obj("photo", postJson(p, q.user), "users", users(peopleOf(List.of(p))));
        });
        r.post("photos/{id}/delete", this::deletePost);
        r.post("photos/{id}/flag", q -> flag(q, true));
        r.post("photos/{id}/unflag", q -> flag(q, false));
        r.post("photos/{id}/favorite", q -> favorite(q, true));
        r.post("photos/{id}/unfavorite", q -> favorite(q, false));
        r.post("photos/{id}/view", q -> {
            visiblePost(q).viewedBy.add(q.user.id);
            return obj();
        });
        r.get("photos/{id}/comments", this::comments);
        r.post("photos/{id}/comments", this::addComment);
        r.post("photos/{id}/comments/{commentId}/delete", this::deleteComment);
    }

    // ---- entry points (ApiServer) ----

    Object call(String method, String path, Map<String, String> params, JsonNode json, String authorization) {
        String clean = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).map(Api::decode).collect(Collectors.joining("/"));
        synchronized (store) {
            return router.dispatch(method, clean, new Req(params, json), () -> authenticate(authorization));
        }
    }

    private User authenticate(String authorization) {
        // The scheme name is matched case-insensitively over its 7 characters, "Bearer " included.
        // An absent header or another scheme gives a null token and a 401 naming the missing
        // bearer token.
        String token = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7) ? authorization.substring(7).trim() : null;
        User u = token == null ? null : store.users.get(store.accessTokens.get(token));
        if (u == null) throw ApiError.of(401, "invalid_token", token == null ? "A bearer token is required" : "The access token is not valid");
        return u;
    }

    /** The upload host: stores the file, then applies its callback (marks the asset's file as received). */
    Object upload(Map<String, Multipart.Part> parts) {
        // The file is measured and a video poster is made before the store lock is taken, so an
        // ffmpeg run holds up no other request. A callback that doesn't match is rejected only
        // after that work is done.
        Multipart.Part file = parts.get("file"), cb = parts.get("file_callback");
        if (file == null || cb == null) throw bad("The parts file and file_callback are required");
        String url = cb.text().trim();
        if (url.startsWith("\"")) url = url.substring(1, url.length() - 1); // sent as a JSON string
        String type = file.contentType == null ? "application/octet-stream" : file.contentType.split(";")[0].trim();
        int[] size = type.startsWith("image/") ? imageSize(file.data) : null;
        byte[] poster = type.startsWith("video/") ? videoPoster(file.data) : null;
        synchronized (store) {
            Matcher m = callback.matcher(url);
            if (!m.matches()) throw bad("Unknown file_callback " + url);
            Asset a = store.assets.get(m.group(1));
            if (a == null || !a.key.equals(m.group(2))) throw ApiError.of(403, "forbidden", "The file_callback is not valid");
            boolean video = "v".equals(a.kind);
            // A photo comes up as its thumbnail (640 on the long side), then at the size the asset match
            // asked for; a shared or profile photo only at that size.
            boolean thumbnail = !video && size != null && Math.max(size[0], size[1]) <= THUMBNAIL_SIZE
                    && Math.max(size[0], size[1]) != Math.max(a.targetWidth, a.targetHeight);
            String name = a.id + (video ? "" : thumbnail ? "-thumb" : "-full") + "." + extension(type, file.filename);
            store.files.put(name, new Store.StoredFile(type, file.data));
            if (video) {
                a.fullFile = name;
                if (poster != null) {
                    a.thumbFile = a.id + "-poster.jpg";
                    store.files.put(a.thumbFile, new Store.StoredFile("image/jpeg", poster));
                }
            } else {
                if (thumbnail || a.thumbFile == null) a.thumbFile = name;
                if (!thumbnail) a.fullFile = name;
            }
            return obj("id", a.id, "complete", a.complete());
        }
    }

    Store.StoredFile file(String name) {
        synchronized (store) {
            Store.StoredFile f = store.files.get(name);
            if (f == null) throw notFound("file");
            return f;
        }
    }

    /** The link of a verification message: marks the address verified; returns it. */
    String verifyEmail(String token) {
        synchronized (store) {
            String address = store.emailVerifications.remove(token);
            User u = store.userByEmail(address);
            if (u == null) throw notFound("verification link");
            u.emails.stream().filter(e -> e.address.equals(address)).forEach(e -> e.verified = true);
            store.claimInvitations(u);
            return address;
        }
    }

    List<String> messages(String to) {
        synchronized (store) {
            Set<String> keys = new LinkedHashSet<>(Arrays.asList(to, Store.normalizeEmail(to), Store.normalizePhone(to)));
            return store.outbox.stream().filter(m -> keys.contains(m[0])).map(m -> m[1]).collect(Collectors.toList());
        }
    }

    List<String> pushRegistrations(String email) {
        synchronized (store) {
            User u = store.userByEmail(email);
            return u == null ? List.of() : new ArrayList<>(u.pushRegistrations);
        }
    }

    void printMessages() {
        synchronized (store) {
            store.printMessages = true;
        }
    }

    // ---- accounts ----

    private Object token(Req q) {
        String grant = q.param("grant_type");
        User u = switch (grant == null ? "" : grant) {
            case "password" -> {
                User found = store.userByEmail(q.param("username"));
                if (found == null || found.password == null || !found.password.equals(q.params.get("password")))
                    throw ApiError.of(400, "invalid_grant", "The e-mail address or the password is not correct.");
                yield found;
            }
            // Nothing here asks Facebook or Google whether the token is genuine. Any token value
            // is accepted, and social() binds it to an account on first use.
            case "facebook" -> social(store.facebookTokens, q, "Facebook");
            case "google" -> social(store.googleTokens, q, "Google");
            case "autologin" -> {
                String token = q.param("autologin_token");
                User found = token == null ? null : store.users.get(store.autologinTokens.remove(token));
                if (found == null) throw ApiError.of(400, "invalid_grant", "The sign-in link has expired or was already used.");
                yield found;
            }
            default -> throw ApiError.of(400, "unsupported_grant_type", "grant_type must be password, facebook, google or autologin");
        };
        return obj("access_token", issue(store.accessTokens, u), "token_type", "bearer");
    }

    /** Facebook/Google sign-in: the account keyed by this token, else by the e-mail given, else a new one. */
    private User social(Map<String, String> tokens, Req q, String provider) {
        String token = q.param("token"), email = Store.normalizeEmail(q.param("email"));
        if (token == null) throw ApiError.of(400, "invalid_grant", "The " + provider + " token is missing.");
        if (email != null && !EMAIL.matcher(email).matches()) throw bad("The e-mail address is not valid.");
        User u = store.users.get(tokens.get(token));
        if (u == null && email != null) u = store.userByEmail(email);
        if (u == null) {
            String local = email == null ? provider : email.substring(0, email.indexOf('@'));
            u = newUser(Character.toUpperCase(local.charAt(0)) + local.substring(1), null, null);
        }
        User owner = email == null ? null : store.userByEmail(email);
        if (email != null && owner == null) addEmailTo(u, email, true); // the provider vouches for it
        else if (owner == u) u.emails.stream().filter(e -> e.address.equals(email)).forEach(e -> e.verified = true);
        tokens.put(token, u.id);
        store.claimInvitations(u);
        return u;
    }

    private String issue(Map<String, String> tokens, User u) {
        String token = store.secret();
        tokens.put(token, u.id);
        return token;
    }

    private User newUser(String first, String last, String password) {
        User u = new User();
        u.id = store.newId("u");
        u.firstName = first;
        u.lastName = last;
        u.password = password;
        for (String s : Store.SETTING_NAMES) u.settings.put(s, true);
        store.users.put(u.id, u);
        return u;
    }

    private Object signUp(Req q) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String first = q.param("first_name"), last = q.param("last_name"), email = Store.normalizeEmail(q.param("email"));
        String password = q.params.get("password");
        if (first == null) errors.put("first_name", List.of("Please enter your first name."));
        if (last == null) errors.put("last_name", List.of("Please enter your last name."));
        if (email == null) errors.put("email", List.of("Please enter your e-mail address."));
        else if (!EMAIL.matcher(email).matches()) errors.put("email", List.of("This e-mail address is not valid."));
        else if (store.userByEmail(email) != null) errors.put("email", List.of("This e-mail address is already taken."));
        if (password == null || password.isEmpty()) errors.put("password", List.of("Please choose a password."));
        else if (password.length() < 6) errors.put("password", List.of("The password must have at least 6 characters."));
        if (!errors.isEmpty()) throw new ApiError(422, obj("errors", errors));
        User u = newUser(first, last, password);
        addEmailTo(u, email, false);
        return obj("user", userJson(u));
    }

    private Object resetPassword(Req q) {
        String email = Store.normalizeEmail(q.need("email"));
        if (store.userByEmail(email) == null) throw notFound("account with the e-mail " + email);
        // Only the time of the request is recorded and a message with no link or code is sent. No
        // route here sets a new password from it, so the old password keeps working.
        store.passwordResets.put(email, Store.now());
        // Messages are not mailed or texted. messages(to) reads them back from store.outbox by
        // recipient, trying the raw, e-mail-normalised and phone-normalised forms of the address.
        store.send(email, "A new password was asked for your account. Follow the instructions of this message to choose it.");
        return obj();
    }

    private Map<String, Object> userDetails(User u) {
        return obj("user", userJson(u), "settings", new LinkedHashMap<>(u.settings), "emails", emailsJson(u), "phones", phonesJson(u));
    }

    private Object editUser(Req q) {
        User u = q.user;
        String assetId = q.param("avatar_asset_id");
        if (assetId != null) {
            Asset a = store.assets.get(assetId);
            if (a == null) throw notFound("asset");
            if (!a.ownerId.equals(u.id)) throw forbidden("This asset belongs to someone else.");
            if (!"p".equals(a.kind) || a.thumbFile == null) throw bad("The asset is not an uploaded photo.");
            u.avatarAssetId = a.id;
        }
        if (q.param("first_name") != null) u.firstName = q.param("first_name");
        if (q.param("last_name") != null) u.lastName = q.param("last_name");
        for (String s : Store.SETTING_NAMES) if (q.bool(s) != null) u.settings.put(s, q.bool(s));
        return userDetails(u);
    }

    private Object addEmail(Req q) {
        String address = Store.normalizeEmail(q.need("email"));
        if (!EMAIL.matcher(address).matches()) throw bad("This e-mail address is not valid.");
        if (store.userByEmail(address) != null) throw bad("This e-mail address is already in use.");
        return obj("email", emailJson(addEmailTo(q.user, address, false)));
    }

    private Email addEmailTo(User u, String address, boolean verified) {
        Email e = new Email();
        e.address = address;
        e.verified = verified;
        e.primary = u.emails.isEmpty();
        u.emails.add(e);
        if (!verified) sendVerification(e);
        return e;
    }

    private void sendVerification(Email e) {
        String token = store.secret();
        store.emailVerifications.put(token, e.address);
        e.verificationsSent++;
        store.send(e.address, "Please confirm your e-mail address: " + base + "/verify/" + token);
    }

    private Object deleteEmail(Req q) {
        Email e = myEmail(q);
        if (e.primary) throw bad("The primary e-mail address can't be removed.");
        if (q.user.emails.size() == 1) throw bad("The last e-mail address can't be removed.");
        q.user.emails.remove(e);
        return obj("emails", emailsJson(q.user));
    }

    private Object primaryEmail(Req q) {
        Email e = myEmail(q);
        q.user.emails.forEach(x -> x.primary = x == e);
        return obj("emails", emailsJson(q.user));
    }

    private Email myEmail(Req q) {
        String address = Store.normalizeEmail(q.need("email"));
        return find(q.user.emails, e -> e.address.equals(address), "e-mail address");
    }

    /** The request names no address, so every unverified address of the user gets the mail again. */
    private Object resendVerification(Req q) {
        List<Email> unverified = q.user.emails.stream().filter(x -> !x.verified).collect(Collectors.toList());
        if (unverified.isEmpty()) throw bad("All your e-mail addresses are verified.");
        unverified.forEach(this::sendVerification);
        return obj();
    }

    private Object phoneCode(Req q) {
        String phone = Store.normalizePhone(q.need("phone"));
        if (phone == null || phone.replace("+", "").length() < 7) throw bad("This phone number is not valid.");
        if (store.userByPhone(phone) != null) throw bad("This phone number is already in use.");
        // The six-digit code is delivered only through the outbox. A new request for the same user
        // and number replaces the earlier code, and addPhone removes it once it is used.
        String code = store.digits(6);
        store.phoneCodes.put(q.user.id + " " + phone, code);
        store.send(phone, "Your verification code is " + code);
        return obj();
    }

    private Object addPhone(Req q) {
        String phone = Store.normalizePhone(q.need("phone")), code = q.need("verification_code");
        String expected = store.phoneCodes.get(q.user.id + " " + phone);
        if (expected == null || !expected.equals(code)) throw bad("The verification code is not correct.");
        if (store.userByPhone(phone) != null) throw bad("This phone number is already in use.");
        store.phoneCodes.remove(q.user.id + " " + phone);
        Phone p = new Phone();
        p.number = phone;
        p.primary = q.user.phones.isEmpty();
        q.user.phones.add(p);
        store.claimInvitations(q.user);
        return obj("phone", phoneJson(p));
    }

    private Object deletePhone(Req q) {
        Phone p = myPhone(q);
        q.user.phones.remove(p);
        if (p.primary && !q.user.phones.isEmpty()) q.user.phones.get(0).primary = true;
        return obj("phones", phonesJson(q.user));
    }

    private Object primaryPhone(Req q) {
        Phone p = myPhone(q);
        q.user.phones.forEach(x -> x.primary = x == p);
        return obj("phones", phonesJson(q.user));
    }

    private Phone myPhone(Req q) {
        String phone = Store.normalizePhone(q.need("phone"));
        return find(q.user.phones, p -> p.number.equals(phone), "phone number");
    }

    /** People sharing a cluster with me, most recently active cluster first. */
    private Object contacts(Req q) {
        Set<String> ids = new LinkedHashSet<>();
        store.clusters.values().stream().filter(c -> Store.member(c, q.user.id) != null)
                .sorted(Comparator.comparingLong((Cluster c) -> -c.updated))
                .forEach(c -> c.members.stream().filter(m -> m.userId != null && !m.pending && !m.userId.equals(q.user.id))
                        .forEach(m -> ids.add(m.userId)));
        List<Object> recent = new ArrayList<>();
        for (String id : ids) {
            User u = store.users.get(id);
            recent.add(obj("userId", u.id, "names", names(u), "avatarUrls", avatar(u), "email", address(u), "phone", phoneNumber(u)));
        }
        return obj("recentMembers", recent, "friendMembers", List.of());
    }

    // ---- clusters ----

    private Object listClusters(Req q) {
        List<Object> clusters = store.clusters.values().stream()
                .filter(c -> Store.member(c, q.user.id) != null)
                .sorted(Comparator.comparingLong((Cluster c) -> -c.updated))
                .map(c -> clusterJson(c, q.user)).collect(Collectors.toList());
        Map<String, Object> unverified = new LinkedHashMap<>();
        for (Email e : q.user.emails) {
            if (e.verified) continue;
            List<Object> invited = store.clusters.values().stream()
                    .filter(c -> c.members.stream().anyMatch(m -> m.userId == null && !m.pending && e.address.equals(m.email)))
                    .map(c -> clusterJson(c, q.user)).collect(Collectors.toList());
            if (!invited.isEmpty()) unverified.put(e.address, invited);
        }
        return obj("clusters", clusters, "unverified", unverified);
    }

    private Object createCluster(Req q) {
        Cluster c = new Cluster();
        c.id = store.newId("c");
        c.name = q.need("name");
        c.creatorId = q.user.id;
        c.created = c.updated = Store.now();
        Member m = new Member();
        m.userId = q.user.id;
        m.admin = true;
        m.joined = c.created;
        m.latestVisit = c.created;
        c.members.add(m);
        InvitationCode code = new InvitationCode();
        code.id = store.newId("ic");
        code.code = store.newInvitationCode();
        code.clusterId = c.id;
        code.creatorId = q.user.id;
        store.codes.put(code.id, code);
        c.codeId = code.id;
        store.clusters.put(c.id, c);
        return obj("cluster", clusterJson(c, q.user));
    }

    private Object editCluster(Req q) {
        Cluster c = cluster(q);
        requireMember(c, q.user);
        String name = q.param("name");
        if (name != null && !name.equals(c.name)) {
            require(c, q.user, "edit_name");
            c.name = name;
            store.event(c, "edit-cluster", q.user.id).text = name;
        }
        Boolean enabled = q.bool("invitation_code_enabled");
        if (enabled != null && enabled != c.codeEnabled) {
            require(c, q.user, "manage_code");
            c.codeEnabled = enabled;
        }
        return detail(c, q.user);
    }

    /** permission_settings: the whole list, comma-separated or as a JSON array; absent or empty = none. */
    private Object permissionSettings(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "edit_permissions");
        String raw = q.params.getOrDefault("permission_settings", "").trim();
        List<String> settings = new ArrayList<>();
        if (raw.startsWith("[")) readJson(raw).forEach(n -> settings.add(n.asText()));
        else for (String s : raw.split(",")) if (!s.trim().isEmpty()) settings.add(s.trim());
        for (String s : settings) if (!Store.PERMISSION_SETTINGS.contains(s)) throw bad("Unknown permission setting " + s);
        c.permissionSettings.clear();
        c.permissionSettings.addAll(settings);
        return detail(c, q.user);
    }

    private Object banner(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "edit_banner");
        Post p = store.posts.get(q.need("photo_id"));
        if (p == null || !p.clusterId.equals(c.id)) throw notFound("photo");
        if (!"p".equals(p.kind)) throw bad("Only a photo can be the banner.");
        c.bannerPostId = p.id;
        c.updated = Store.now();
        return detail(c, q.user);
    }

    /** Backs up the media: zips every uploaded photo and video file of the space and mails the requester its link. */
    private Object archive(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "archive");
        c.archived = Store.now();
        c.archivedBy = q.user.id;
        // c.archived is set before the zip is built, and the archive's name includes that time. A
        // second archive of the same space therefore gets a new name only if the clock has moved
        // on.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (Post p : postsOf(c)) {
                Asset a = p.assetId == null ? null : store.assets.get(p.assetId);
                String name = a == null ? null : a.fullFile != null ? a.fullFile : a.thumbFile;
                if (name == null) continue;
                out.putNextEntry(new ZipEntry(name));
                out.write(store.files.get(name).data);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String name = c.id + "-archive-" + c.archived + ".zip";
        store.files.put(name, new Store.StoredFile("application/zip", zip.toByteArray()));
        store.send(address(q.user), "The archive of the photos of " + c.name + " is ready: " + base + "/files/" + name);
        return obj();
    }

    /** destroy=true also deletes my posts. The last admin leaving hands the space to the longest member. */
    private Object leave(Req q) {
        Cluster c = cluster(q);
        Member m = requireMember(c, q.user);
        c.members.remove(m);
        if (Boolean.TRUE.equals(q.bool("destroy")))
            postsOf(c).stream().filter(p -> p.userId.equals(q.user.id)).forEach(this::removePost);
        store.event(c, "left-cluster", q.user.id);
        if (c.members.stream().noneMatch(x -> x.admin))
            c.members.stream().filter(x -> x.userId != null && !x.pending && x.latestVisit != null).findFirst().ifPresent(x -> x.admin = true);
        return obj();
    }

    private Object mute(Req q) {
        Cluster c = cluster(q);
        Member m = requireMember(c, q.user);
        Boolean receive = q.bool("receive_alerts");
        if (receive == null) throw bad("Missing parameter receive_alerts");
        m.muted = !receive;
        return obj("cluster", clusterJson(c, q.user));
    }

    private Object visit(Req q) {
        Cluster c = cluster(q);
        Member m = requireMember(c, q.user);
        m.latestVisit = Store.now();
        m.visits++;
        return obj("cluster", clusterJson(c, q.user));
    }

    private Object stats(Req q) {
        Cluster c = cluster(q);
        requireMember(c, q.user);
        Member m = Store.member(c, q.var("userId"));
        if (m == null) throw notFound("member");
        String uid = m.userId;
        List<Post> posts = postsOf(c);
        return obj("user", userJson(store.users.get(uid)), "stats", obj(
                "photosCount", posts.stream().filter(p -> p.userId.equals(uid)).count(),
                "favoritesCount", posts.stream().filter(p -> p.favorites.containsKey(uid)).count(),
                "visitCount", m.visits,
                "viewedPhotosCount", posts.stream().filter(p -> p.viewedBy.contains(uid)).count(),
                "latestVisitTime", seconds(m.latestVisit),
                "commentsCount", posts.stream().flatMap(p -> p.comments.stream()).filter(x -> x.userId.equals(uid)).count()));
    }

    // ---- members ----

    /**
     * members: JSON array of {name, phone, email, user_id, facebook_id} (or one contact given as those
     * top-level params); message; pending=true queues the invitations until members/send_pending.
     */
    private Object addMembers(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "invite_members");
        List<Map<String, String>> contacts = new ArrayList<>();
        String raw = q.param("members");
        if (raw != null) {
            for (JsonNode n : readJson(raw)) {
                Map<String, String> contact = new LinkedHashMap<>();
                n.getFieldNames().forEachRemaining(f -> contact.put(f, n.get(f).isNull() ? null : n.get(f).asText()));
                contacts.add(contact);
            }
        } else {
            Map<String, String> contact = new LinkedHashMap<>();
            for (String f : List.of("name", "phone", "email", "user_id", "facebook_id")) contact.put(f, q.param(f));
            contacts.add(contact);
        }
        boolean pending = Boolean.TRUE.equals(q.bool("pending"));
        List<Member> added = new ArrayList<>();
        for (Map<String, String> contact : contacts) {
            String userId = blankToNull(contact.get("user_id")), email = Store.normalizeEmail(blankToNull(contact.get("email")));
            String phone = Store.normalizePhone(blankToNull(contact.get("phone"))), name = blankToNull(contact.get("name"));
            String facebookId = blankToNull(contact.get("facebook_id"));
            User u = userId != null ? store.users.get(userId) : email != null ? store.userByEmail(email) : phone != null ? store.userByPhone(phone) : null;
            if (userId != null && u == null) throw notFound("user " + userId);
            if (u == null && email == null && phone == null && name == null && facebookId == null)
                throw bad("Each member needs a user_id, email, phone or name.");
            Member existing = u != null ? Store.row(c, u.id) : c.members.stream().filter(m -> m.userId == null
                    && (email != null && email.equals(m.email) || phone != null && phone.equals(m.phone))).findFirst().orElse(null);
            if (existing != null) {
                if (existing.pending && !pending) {
                    existing.pending = false;
                    added.add(existing);
                }
                continue;
            }
            Member m = new Member();
            m.userId = u == null ? null : u.id;
            m.invitationId = store.newId("i");
            m.inviterId = q.user.id;
            m.name = name;
            m.email = email;
            m.phone = phone;
            m.facebookId = facebookId;
            m.pending = pending;
            m.joined = Store.now();
            c.members.add(m);
            if (u != null) c.requests.removeIf(r -> r.userId.equals(u.id));
            if (!pending) added.add(m);
        }
        invite(c, added, q.user, q.param("message"));
        return detail(c, q.user);
    }

    private Object sendPending(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "invite_members");
        List<Member> queued = c.members.stream().filter(m -> m.pending).collect(Collectors.toList());
        queued.forEach(m -> m.pending = false);
        invite(c, queued, q.user, q.param("message"));
        return detail(c, q.user);
    }

    /** Sends the invitation messages and records who was added (accounts) and invited (others). */
    private void invite(Cluster c, List<Member> members, User inviter, String message) {
        List<String> added = new ArrayList<>(), invited = new ArrayList<>();
        for (Member m : members) {
            User u = m.userId == null ? null : store.users.get(m.userId);
            String to = u != null ? address(u) : m.email != null ? m.email : m.phone;
            if (to != null) store.send(to, inviter.fullName() + " invited you to \u201c" + c.name + "\u201d."
                    + (message == null ? "" : " " + message) + " Invitation: " + m.invitationId);
            (u != null ? added : invited).add(displayName(m));
        }
        if (!added.isEmpty()) store.event(c, "added-user", inviter.id).text = String.join(", ", added);
        if (!invited.isEmpty()) store.event(c, "sent-invitation", inviter.id).text = String.join(", ", invited);
    }

    /** user_id or invitation_id names the row. */
    private Object removeMember(Req q) {
        Cluster c = cluster(q);
        Member m = q.param("user_id") != null ? Store.row(c, q.param("user_id")) : Store.invitation(c, q.need("invitation_id"));
        if (m == null) throw notFound("member");
        if (!memberPermissions(c, q.user, m).contains("remove")) throw forbidden("You may not remove this member.");
        c.members.remove(m);
        store.event(c, "removed-user", q.user.id).text = displayName(m);
        return detail(c, q.user);
    }

    private Object nudge(Req q) {
        Cluster c = cluster(q);
        Member m = Store.invitation(c, q.need("invitation_id"));
        if (m == null) throw notFound("invitation");
        if (!memberPermissions(c, q.user, m).contains("nudge")) throw forbidden("You may not nudge this member.");
        m.nudges++;
        User u = m.userId == null ? null : store.users.get(m.userId);
        String to = u != null ? address(u) : m.email != null ? m.email : m.phone;
        if (to != null) store.send(to, q.user.fullName() + " is waiting for you in \u201c" + c.name + "\u201d. Invitation: " + m.invitationId);
        store.event(c, "nudge-member", q.user.id).text = displayName(m);
        return obj();
    }

    private Object setAdmin(Req q, boolean admin) {
        Cluster c = cluster(q);
        Member m = Store.row(c, q.need("user_id"));
        if (m == null) throw notFound("member");
        if (!memberPermissions(c, q.user, m).contains(admin ? "promote_admin" : "demote_admin"))
            throw forbidden(admin ? "You may not make this member an admin." : "You may not demote this member.");
        m.admin = admin;
        return detail(c, q.user);
    }

    private Object requestAccess(Req q) {
        Cluster c = cluster(q);
        if (Store.member(c, q.user.id) != null) throw bad("You are already a member of this space.");
        if (c.requests.stream().noneMatch(r -> r.userId.equals(q.user.id))) {
            MembershipRequest r = new MembershipRequest();
            r.id = store.newId("r");
            r.userId = q.user.id;
            r.time = Store.now();
            c.requests.add(r);
            store.event(c, "requested-to-join", q.user.id);
        }
        return obj("cluster", clusterJson(c, q.user));
    }

    private Object removeRequest(Req q) {
        Cluster c = cluster(q);
        MembershipRequest r = find(c.requests, x -> x.id.equals(q.var("requestId")), "membership request");
        if (!r.userId.equals(q.user.id) && !clusterPermissions(c, q.user).contains("invite_members"))
            throw forbidden("You may not remove this request.");
        c.requests.remove(r);
        store.event(c, "removed-join-request", q.user.id);
        return obj();
    }

    // ---- invitation codes ----

    private Object invitationCodeById(Req q) {
        InvitationCode code = store.codes.get(q.var("id"));
        if (code == null) throw notFound("invitation code");
        requireMember(store.clusters.get(code.clusterId), q.user);
        return obj("code", obj("id", code.id, "code", code.code, "clusterId", code.clusterId));
    }

    /** An invitation code, or the id of an invitation sent to someone: its cluster and who invited. */
    private Object invitationCode(Req q) {
        String code = q.var("code");
        InvitationCode ic = store.codeByText(code);
        Cluster c = ic != null ? usableCluster(ic) : store.clusterByInvitation(code);
        if (c == null) throw notFound("invitation code");
        String inviter = ic != null ? ic.creatorId : Store.invitation(c, code).inviterId;
        return obj("cluster", clusterJson(c, q.user), "inviterUser", userJson(store.users.get(inviter)));
    }

    private Object acceptInvitation(Req q) {
        String code = q.var("code");
        InvitationCode ic = store.codeByText(code);
        Cluster c = ic != null ? usableCluster(ic) : store.clusterByInvitation(code);
        if (c == null) throw notFound("invitation code");
        Member invitation = ic != null ? null : Store.invitation(c, code);
        if (invitation != null && invitation.userId != null && !invitation.userId.equals(q.user.id))
            throw forbidden("This invitation is for someone else.");
        Member m = Store.row(c, q.user.id);
        if (invitation != null && m == null) {
            m = invitation;
            m.userId = q.user.id;
        } else if (invitation != null && invitation != m) {
            c.members.remove(invitation);
        }
        boolean joining = m == null || m.pending || m.latestVisit == null;
        if (m == null) {
            m = new Member();
            m.userId = q.user.id;
            m.joined = Store.now();
            c.members.add(m);
        }
        m.pending = false;
        if (joining) {
            m.latestVisit = Store.now();
            c.requests.removeIf(r -> r.userId.equals(q.user.id));
            store.event(c, "joined-cluster", q.user.id);
        }
        return obj("cluster", clusterJson(c, q.user));
    }

    private Cluster usableCluster(InvitationCode ic) {
        Cluster c = store.clusters.get(ic.clusterId);
        return c.codeEnabled ? c : null;
    }

    // ---- posts ----

    /** {"assets":[{kind, from_library, time_taken, time_modified, original_width, original_height, duration?, location_*?}]} */
    private Object matchAssets(Req q) {
        JsonNode list = q.json == null ? null : q.json.get("assets");
        if (list == null || !list.isArray()) throw bad("The body must be {\"assets\":[...]}");
        List<Object> out = new ArrayList<>();
        for (JsonNode n : list) {
            String kind = text(n, "kind");
            if (!"p".equals(kind) && !"v".equals(kind)) throw bad("An asset kind must be p or v.");
            int width = integer(text(n, "original_width")), height = integer(text(n, "original_height"));
            String taken = text(n, "time_taken"), modified = text(n, "time_modified"), duration = text(n, "duration");
            decimal(taken);
            Asset a = taken == null ? null : store.assets.values().stream().filter(x -> x.ownerId.equals(q.user.id) && x.kind.equals(kind)
                    && taken.equals(x.timeTaken) && Objects.equals(modified, x.timeModified) && x.width == width
                    && x.height == height && Objects.equals(duration, x.duration)).findFirst().orElse(null);
            if (a == null) {
                a = new Asset();
                a.id = store.newId("a");
                a.ownerId = q.user.id;
                a.kind = kind;
                a.fromLibrary = text(n, "from_library");
                a.timeTaken = taken;
                a.timeModified = modified;
                a.duration = duration;
                a.width = width;
                a.height = height;
                a.latitude = decimal(text(n, "location_latitude"));
                a.longitude = decimal(text(n, "location_longitude"));
                a.accuracy = decimal(text(n, "location_accuracy"));
                a.key = store.secret();
                if (kind.equals("p")) {
                    // The full size: the photo's own, at most FULLSIZE_MAX on its long side (the app resizes
                    // every photo to a target, so there always is one).
                    boolean known = width > 0 && height > 0;
                    double scale = known ? Math.min(1.0, (double) FULLSIZE_MAX / Math.max(width, height)) : 0;
                    a.targetWidth = known ? (int) Math.round(width * scale) : FULLSIZE_MAX;
                    a.targetHeight = known ? (int) Math.round(height * scale) : FULLSIZE_MAX;
                    a.quality = 0.85f;
                }
                store.assets.put(a.id, a);
            }
            out.add(obj("id", a.id, "uploaderCallback", a.complete() ? null : base + "/api/assets/" + a.id + "/uploaded?key=" + a.key,
                    "target", a.targetWidth == 0 ? null : obj("width", a.targetWidth, "height", a.targetHeight), "quality", a.quality));
        }
        return obj("assets", out);
    }

    /** {"posts":[{asset_id, comment, overlay_text?, overlay_font_style?, overlay_font_size?, aspect_ratio?, tags_list?}]} */
    private Object postAssets(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "post");
        JsonNode list = q.json == null ? null : q.json.get("posts");
        if (list == null || !list.isArray()) throw bad("The body must be {\"posts\":[...]}");
        for (JsonNode n : list) {
            Asset a = store.assets.get(String.valueOf(text(n, "asset_id")));
            if (a == null) throw notFound("asset " + text(n, "asset_id"));
            if (!a.ownerId.equals(q.user.id)) throw forbidden("Asset " + a.id + " belongs to someone else.");
        }
        List<Post> created = new ArrayList<>();
        for (JsonNode n : list) {
            Asset a = store.assets.get(text(n, "asset_id"));
            if (postsOf(c).stream().anyMatch(p -> a.id.equals(p.assetId))) continue; // already posted here
            Post p = newPost(c, q.user, a.kind);
            p.assetId = a.id;
            p.overlayText = text(n, "overlay_text");
            p.overlayFontStyle = text(n, "overlay_font_style");
            p.overlayFontSize = decimal(text(n, "overlay_font_size"));
            p.aspectRatio = decimal(text(n, "aspect_ratio"));
            if (text(n, "tags_list") != null)
                Arrays.stream(text(n, "tags_list").split(",")).map(String::trim).filter(t -> !t.isEmpty()).forEach(p.tags::add);
            p.latitude = a.latitude;
            p.longitude = a.longitude;
            p.accuracy = a.accuracy;
            p.timeTaken = a.timeTaken == null ? p.time : decimal(a.timeTaken).longValue();
            if (text(n, "comment") != null) p.comments.add(newComment(q.user, text(n, "comment")));
            created.add(p);
        }
        for (String kind : List.of("p", "v")) {
            List<String> ids = created.stream().filter(p -> p.kind.equals(kind)).map(p -> p.id).collect(Collectors.toList());
            if (!ids.isEmpty()) store.event(c, kind.equals("p") ? "photo-added" : "video-added", q.user.id).postIds = ids;
        }
        return obj("posts", created.stream().map(p -> postJson(p, q.user)).collect(Collectors.toList()));
    }

    private Object postNote(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "post");
        Post p = newPost(c, q.user, "t");
        p.overlayText = q.need("text");
        p.overlayFontSize = q.number("font_aspect_ratio");
        store.event(c, "text-post-added", q.user.id).postIds.add(p.id);
        return obj("photo", postJson(p, q.user));
    }

    private Object postLocation(Req q) {
        Cluster c = cluster(q);
        require(c, q.user, "post");
        Double latitude = q.number("latitude"), longitude = q.number("longitude");
        if (latitude == null || longitude == null) throw bad("Missing parameter latitude or longitude");
        Post p = newPost(c, q.user, "l");
        p.placeName = q.param("name");
        p.latitude = latitude;
        p.longitude = longitude;
        p.accuracy = q.number("accuracy");
        store.event(c, "photo-added", q.user.id).postIds.add(p.id);
        return obj("photo", postJson(p, q.user));
    }

    private Post newPost(Cluster c, User u, String kind) {
        Post p = new Post();
        p.id = store.newId("p");
        p.clusterId = c.id;
        p.userId = u.id;
        p.kind = kind;
        p.time = p.timeTaken = Store.now();
        store.posts.put(p.id, p);
        return p;
    }

    /** sort = UPLOAD_TIME|PHOTOGRAPHER|TIME_TAKEN|FAVORITES, start = post id (page after it), limit (at least 20), type = *_REQUEST. */
    private Object listPosts(Req q) {
        Cluster c = cluster(q);
        requireMember(c, q.user);
        String type = q.param("type") == null ? "FEED_REQUEST" : q.param("type").toUpperCase(Locale.ROOT);
        List<Post> posts = postsOf(c);
        Collections.reverse(posts); // newest first among equal times
        posts.removeIf(switch (type) {
            case "FEED_REQUEST", "GRID_REQUEST" -> p -> false;
            case "MAP_REQUEST" -> p -> p.latitude == null;
            case "BANNER_REQUEST" -> p -> !"p".equals(p.kind);
            case "MILESTONES_REQUEST" -> p -> !p.tags.contains(MILESTONE);
            default -> throw bad("Unknown type " + type);
        });
        Comparator<Post> newest = Comparator.comparingLong(p -> -p.time);
        String sort = q.param("sort") == null ? "UPLOAD_TIME" : q.param("sort").toUpperCase(Locale.ROOT);
        posts.sort(switch (sort) {
            case "UPLOAD_TIME" -> newest;
            case "PHOTOGRAPHER" -> Comparator.comparing((Post p) -> store.users.get(p.userId).fullName().toLowerCase(Locale.ROOT)).thenComparing(newest);
            case "TIME_TAKEN" -> Comparator.comparingLong((Post p) -> -p.timeTaken).thenComparing(newest);
            case "FAVORITES" -> Comparator.comparingInt((Post p) -> -p.favorites.size()).thenComparing(newest);
            default -> throw bad("Unknown sort " + sort);
        });
        String start = q.param("start");
        int from = 0;
        if (start != null) {
            int at = posts.stream().map(p -> p.id).collect(Collectors.toList()).indexOf(start);
            from = at < 0 ? posts.size() : at + 1;
        }
        Double limit = q.number("limit");
        // A refresh asks for as many posts as the feed holds; a page is the least it gets.
        int count = limit == null ? DEFAULT_PAGE : Math.max(DEFAULT_PAGE, limit.intValue());
        List<Post> page = posts.subList(from, Math.min(posts.size(), from + count));
        List<Object> invited = c.members.stream().filter(m -> !m.pending && m.latestVisit == null)
                .map(m -> memberJson(c, m, q.user)).collect(Collectors.toList());
        // The members too: the posts name them (notViewedBy), and the viewer's own new comments and likes.
        Set<String> people = peopleOf(page);
        c.members.stream().filter(m -> m.userId != null && !m.pending).forEach(m -> people.add(m.userId));
        return obj("posts", page.stream().map(p -> postJson(p, q.user)).collect(Collectors.toList()),
                "users", users(people), "invitedMembers", invited);
    }

    private Object deletePost(Req q) {
        Post p = visiblePost(q);
        if (!postPermissions(p, q.user).contains("remove")) throw forbidden("Only its author or an admin may delete this post.");
        removePost(p);
        return obj();
    }

    private void removePost(Post p) {
        store.posts.remove(p.id);
        Cluster c = store.clusters.get(p.clusterId);
        if (p.id.equals(c.bannerPostId)) c.bannerPostId = null;
    }

    private Object flag(Req q, boolean flag) {
        Post p = visiblePost(q);
        if (!postPermissions(p, q.user).contains("flag")) throw forbidden("You may not flag this post.");
        if (flag ? !p.flaggedBy.add(q.user.id) : !p.flaggedBy.remove(q.user.id))
            throw bad(flag ? "You already flagged this post." : "You have not flagged this post.");
        return flag ? obj("flag", obj("id", p.id + "-" + q.user.id, "userId", q.user.id, "photoId", p.id)) : obj();
    }

    private Object favorite(Req q, boolean favorite) {
        Post p = visiblePost(q);
        if (!postPermissions(p, q.user).contains("favorite")) throw forbidden("You may not favorite this post.");
        if (favorite == p.favorites.containsKey(q.user.id))
            throw bad(favorite ? "You already favorited this post." : "You have not favorited this post.");
        if (favorite) {
            p.favorites.put(q.user.id, Store.now());
            store.event(store.clusters.get(p.clusterId), "photo-favorited", q.user.id).postIds.add(p.id);
        } else {
            p.favorites.remove(q.user.id);
        }
        return obj("photo", postJson(p, q.user));
    }

    private Object comments(Req q) {
        Post p = visiblePost(q);
        List<Object> favorites = new ArrayList<>();
        p.favorites.forEach((userId, time) -> favorites.add(obj("userId", userId, "createTime", time / 1000)));
        return obj("comments", p.comments.stream().map(this::commentJson).collect(Collectors.toList()),
                "favorites", favorites, "users", users(peopleOf(List.of(p))));
    }

    private Object addComment(Req q) {
        Post p = visiblePost(q);
        if (!postPermissions(p, q.user).contains("comment")) throw forbidden("You may not comment on this post.");
        Comment comment = newComment(q.user, q.need("body"));
        p.comments.add(comment);
        Event e = store.event(store.clusters.get(p.clusterId), "photo-commented", q.user.id);
        e.postIds.add(p.id);
        e.commentId = comment.id;
        e.text = comment.body;
        return obj("comment", commentJson(comment));
    }

    private Comment newComment(User u, String body) {
        Comment comment = new Comment();
        comment.id = store.newId("m");
        comment.userId = u.id;
        comment.body = body;
        comment.time = Store.now();
        return comment;
    }

    private Object deleteComment(Req q) {
        Post p = visiblePost(q);
        Comment comment = find(p.comments, x -> x.id.equals(q.var("commentId")), "comment");
        if (!comment.userId.equals(q.user.id)) throw forbidden("Only its author may delete a comment.");
        p.comments.remove(comment);
        return obj();
    }

    // ---- activity feed ----

    private Object feed(Req q) {
        Cluster c = cluster(q);
        requireMember(c, q.user);
        Map<String, Object> photos = new LinkedHashMap<>();
        Set<String> people = new LinkedHashSet<>();
        StringBuilder items = new StringBuilder();
        List<Event> events = new ArrayList<>(c.events);
        Collections.reverse(events);
        int shown = 0;
        for (Iterator<Event> it = events.iterator(); it.hasNext() && shown < 100; ) {
            Event e = it.next();
            String line = describe(c, e);
            if (line == null) continue;
            shown++;
            people.add(e.actorId);
            e.postIds.stream().map(store.posts::get).filter(Objects::nonNull).forEach(p -> photos.put(p.id, postJson(p, q.user)));
            items.append("<li>").append(line).append(" <span class=\"t\" data-time=\"").append(e.time / 1000).append("\"></span></li>\n");
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<style>body{font-family:sans-serif;margin:0}ul{list-style:none;margin:0;padding:0}"
                + "li{padding:12px;border-bottom:1px solid #eee}a{color:#1a73e8;text-decoration:none}.t{color:#999;font-size:small}</style>\n"
                + "<script>function activate(){var now=Date.now()/1000,els=document.querySelectorAll('.t');"
                + "for(var i=0;i<els.length;i++){var s=now-els[i].getAttribute('data-time');"
                + "els[i].textContent=s<60?'just now':s<3600?Math.floor(s/60)+' min ago':s<86400?Math.floor(s/3600)+' h ago':Math.floor(s/86400)+' d ago';}}"
                + "</script></head><body>\n" + (shown == 0 ? "<p>No activity yet.</p>" : "<ul>\n" + items + "</ul>") + "\n</body></html>";
        return obj("photos", photos, "users", users(people), "activitiesHtml", html);
    }

    /** One line of the activity page, or null when what it speaks of is gone. */
    private String describe(Cluster c, Event e) {
        List<Post> posts = e.postIds.stream().map(store.posts::get).filter(Objects::nonNull).collect(Collectors.toList());
        Post first = posts.isEmpty() ? null : posts.get(0);
        String who = "<a href=\"x://users/" + e.actorId + "\">" + html(store.users.get(e.actorId).fullName()) + "</a>";
        String members = "x://clusters/" + c.id + "/members", photo = first == null ? null : "x://clusters/" + c.id + "/photos/" + first.id;
        switch (e.kind) {
            case "photo-added", "video-added", "text-post-added": {
                if (first == null) return null;
                boolean oneKind = posts.stream().allMatch(p -> p.kind.equals(first.kind));
                String what = posts.size() == 1 ? "a " + noun(first.kind) : posts.size() + " " + (oneKind ? noun(first.kind) + "s" : "posts");
                String href = posts.size() == 1 ? photo : "x://clusters/" + c.id + "/photos?photos="
                        + posts.stream().map(p -> p.id).collect(Collectors.joining(","));
                return who + " added " + link(href, what) + (first.placeName == null ? "" : " (" + html(first.placeName) + ")");
            }
            case "photo-commented":
                if (first == null || first.comments.stream().noneMatch(x -> x.id.equals(e.commentId))) return null;
                return who + " commented on " + link(photo + "?target=comments", "a " + noun(first.kind)) + ": \u201c" + html(e.text) + "\u201d";
            case "photo-favorited":
                return first == null || !first.favorites.containsKey(e.actorId) ? null : who + " liked " + link(photo, "a " + noun(first.kind));
            case "joined-cluster":
                return who + " joined " + link(members, "the space");
            case "requested-to-join":
                return who + " asked to join " + link(members, "the space");
            case "added-user":
                return who + " added " + link(members, html(e.text));
            case "sent-invitation":
                return who + " invited " + link(members, html(e.text));
            case "nudge-member":
                return who + " sent a reminder to " + link(members, html(e.text));
            case "removed-user":
                return who + " removed " + html(e.text);
            case "left-cluster":
                return who + " left the space";
            case "edit-cluster":
                return who + " renamed the space \u201c" + html(e.text) + "\u201d";
            default:
                return null;
        }
    }

    private static String noun(String kind) {
        return switch (kind) {
            case "v" -> "video";
            case "t" -> "note";
            case "l" -> "location";
            default -> "photo";
        };
    }

    private static String link(String href, String text) {
        return "<a href=\"" + html(href) + "\">" + text + "</a>";
    }

    // ---- permissions ----

    private List<String> clusterPermissions(Cluster c, User u) {
        Member m = Store.member(c, u.id);
        List<String> p = new ArrayList<>();
        if (m == null) return p;
        if (m.admin || c.permissionSettings.contains("post")) p.add("post");
        if (m.admin || c.permissionSettings.contains("edit_metadata"))
            p.addAll(List.of("edit_name", "edit_time_location", "edit_visibility", "edit_banner"));
        if (m.admin || c.permissionSettings.contains("manage_members")) p.addAll(List.of("invite_members", "manage_code"));
        if (m.admin) p.addAll(List.of("archive", "edit_permissions"));
        return p;
    }

    private List<String> memberPermissions(Cluster c, User viewer, Member m) {
        Member me = Store.member(c, viewer.id);
        List<String> p = new ArrayList<>();
        if (me == null) return p;
        boolean self = viewer.id.equals(m.userId), creator = c.creatorId.equals(m.userId), joined = m.latestVisit != null;
        boolean manage = clusterPermissions(c, viewer).contains("invite_members");
        if (!self && !creator && (me.admin || manage && !joined && viewer.id.equals(m.inviterId))) p.add("remove");
        if (!self && !joined && !m.pending && manage) p.add("nudge");
        if (me.admin && m.userId != null && !m.pending && !m.admin) p.add("promote_admin");
        if (me.admin && m.admin && !creator && !self) p.add("demote_admin");
        return p;
    }

    private List<String> postPermissions(Post post, User u) {
        Member me = Store.member(store.clusters.get(post.clusterId), u.id);
        List<String> p = new ArrayList<>();
        if (me == null) return p;
        boolean mine = post.userId.equals(u.id);
        if (mine || me.admin) p.add("remove");
        if (!mine) p.add("flag");
        if (post.kind.equals("p") || post.kind.equals("v")) p.add("download");
        p.addAll(List.of("comment", "favorite", "share"));
        return p;
    }

    private void require(Cluster c, User u, String permission) {
        requireMember(c, u);
        if (!clusterPermissions(c, u).contains(permission))
            throw forbidden("You may not do this here (" + permission + ").");
    }

    private static Member requireMember(Cluster c, User u) {
        Member m = Store.member(c, u.id);
        if (m == null) throw forbidden("You are not a member of this space.");
        return m;
    }

    private Cluster cluster(Req q) {
        Cluster c = store.clusters.get(q.var("id"));
        if (c == null) throw notFound("space");
        return c;
    }

    private Post visiblePost(Req q) {
        Post p = store.posts.get(q.var("id"));
        if (p == null) throw notFound("photo");
        requireMember(store.clusters.get(p.clusterId), q.user);
        return p;
    }

    private List<Post> postsOf(Cluster c) {
        return store.posts.values().stream().filter(p -> p.clusterId.equals(c.id)).collect(Collectors.toList());
    }

    /** Authors, commenters and likers of these posts. */
    private static Set<String> peopleOf(List<Post> posts) {
        Set<String> ids = new LinkedHashSet<>();
        for (Post p : posts) {
            ids.add(p.userId);
            p.comments.forEach(x -> ids.add(x.userId));
            ids.addAll(p.favorites.keySet());
            ids.addAll(p.flaggedBy);
        }
        return ids;
    }

    // ---- JSON views ----

    private Map<String, Object> detail(Cluster c, User viewer) {
        boolean member = Store.member(c, viewer.id) != null;
        boolean manage = clusterPermissions(c, viewer).contains("invite_members");
        Set<String> people = new LinkedHashSet<>(List.of(c.creatorId));
        List<Object> members = new ArrayList<>(), requests = new ArrayList<>();
        for (Member m : member ? c.members : List.<Member>of()) {
            if (m.userId != null) people.add(m.userId);
            members.add(memberJson(c, m, viewer));
        }
        for (MembershipRequest r : manage ? c.requests : List.<MembershipRequest>of()) {
            people.add(r.userId);
            // whoever sees a request may turn it down (membership_requests/{id}/remove)
            requests.add(obj("id", r.id, "userId", r.userId, "createTime", r.time / 1000, "permissions", List.of("remove")));
        }
        return obj("cluster", clusterJson(c, viewer), "users", users(people), "members", members,
                "membershipRequests", requests,
                "permissionSettings", clusterPermissions(c, viewer).contains("edit_permissions") ? new ArrayList<>(c.permissionSettings) : null);
    }

    private Map<String, Object> clusterJson(Cluster c, User viewer) {
        Member me = Store.member(c, viewer.id);
        Post banner = c.bannerPostId != null ? store.posts.get(c.bannerPostId) : postsOf(c).stream()
                .filter(p -> p.kind.equals("p") && p.assetId != null).reduce((a, b) -> b).orElse(null);
        Map<String, Object> images = banner == null ? null : imageUrls(store.assets.get(banner.assetId));
        Map<String, Integer> unread = new LinkedHashMap<>();
        if (me != null) for (Event e : c.events) {
            boolean seen = e.time <= (me.latestVisit == null ? me.joined : me.latestVisit);
            if (!seen && !viewer.id.equals(e.actorId)) unread.merge(e.kind, 1, Integer::sum);
        }
        List<Post> posts = postsOf(c);
        return obj("id", c.id, "userId", c.creatorId, "name", c.name,
                "imageUrls", obj("banner", images == null ? null : images.get("fullscreen")),
                "updateTime", c.updated / 1000, "lastVisitTime", me == null ? null : seconds(me.latestVisit),
                "isMuted", me != null && me.muted, "permissions", clusterPermissions(c, viewer),
                "bannerPhotoId", c.bannerPostId, "bannerPhotoOriginalAssetUrl", images == null ? null : images.get("fullsize"),
                "membersCount", c.members.stream().filter(m -> !m.pending).count(),
                "hasRequestedToJoin", c.requests.stream().anyMatch(r -> r.userId.equals(viewer.id)),
                "isMember", me != null, "features", obj(), "unreadByKind", unread,
                "invitationCodeEnabled", c.codeEnabled, "invitationCodeId", me == null ? null : c.codeId,
                "photosCount", posts.size());
    }

    private Map<String, Object> memberJson(Cluster c, Member m, User viewer) {
        User u = m.userId == null ? null : store.users.get(m.userId);
        long photos = postsOf(c).stream().filter(p -> p.userId.equals(m.userId)).count();
        String status = m.admin ? "admin" : m.pending ? "pending" : m.latestVisit != null ? "joined" : "invited";
        return obj("userId", m.userId, "phone", u != null ? phoneNumber(u) : m.phone, "invitationId", m.invitationId,
                "photosCount", photos, "avatarUrls", u != null ? avatar(u) : obj(), "hasContributed", photos > 0,
                "status", status, "pending", m.pending, "permissions", memberPermissions(c, viewer, m), "hasLeftCluster", false,
                "names", u != null ? names(u) : names(displayName(m), null), "facebookId", m.facebookId,
                "latestVisitTime", seconds(m.latestVisit), "joinedTime", m.joined / 1000, "inviterUserId", m.inviterId,
                "email", u != null ? address(u) : m.email);
    }

    private Map<String, Object> postJson(Post p, User viewer) {
        Asset a = p.assetId == null ? null : store.assets.get(p.assetId);
        // Every post has image urls (the feed shows an image for every kind): a photo's files, a video's first
        // frame; a note or a place (and a post whose file has not come yet) shows a plain card.
        Map<String, Object> images = p.kind.equals("p") ? imageUrls(a) : p.kind.equals("v") ? posterUrls(a) : null;
        if (images == null) images = stills(cardFile());
        String video = p.kind.equals("v") && a != null ? fileUrl(a.fullFile) : null;
        Double aspect = p.aspectRatio != null ? p.aspectRatio : a != null && a.height > 0 ? (double) a.width / a.height : 1.0;
        Cluster c = store.clusters.get(p.clusterId);
        List<String> notViewed = c.members.stream().filter(m -> m.userId != null && !m.pending && !m.userId.equals(p.userId)
                && !p.viewedBy.contains(m.userId)).map(m -> m.userId).collect(Collectors.toList());
        int n = p.comments.size();
        // Up to five comments all as "recent"; more: the first one plus the last three.
        Map<String, Object> comments = obj("first", n > 5 ? commentJson(p.comments.get(0)) : null, "recent",
                p.comments.subList(n > 5 ? n - 3 : 0, n).stream().map(this::commentJson).collect(Collectors.toList()));
        return obj("id", p.id, "clusterId", p.clusterId, "userId", p.userId, "kind", p.kind, "uploadTime", p.time / 1000,
                "imageUrls", images, "videoUrls", video == null ? null : obj("fullsize", video),
                "assetUrl", video != null ? video : images == null ? null : images.get("fullsize"), "aspectRatio", aspect,
                "overlay", p.overlayText == null ? null : obj("text", p.overlayText, "fontSize", p.overlayFontSize),
                "location", p.latitude == null ? null : obj("latitude", p.latitude, "longitude", p.longitude, "accuracy", p.accuracy),
                "comments", comments, "favoritesCount", p.favorites.size(), "commentsCount", n,
                "viewedBy", new ArrayList<>(p.viewedBy), "favoritedBy", new ArrayList<>(p.favorites.keySet()), "notViewedBy", notViewed,
                "tags", p.tags, "flaggedBy", new ArrayList<>(p.flaggedBy), "permissions", postPermissions(p, viewer));
    }

    /** thumbnail = the small upload, the other sizes = the full-size upload (or the small one when it is all there is). */
    private Map<String, Object> imageUrls(Asset a) {
        if (a == null || a.thumbFile == null && a.fullFile == null) return null;
        String small = fileUrl(a.thumbFile != null ? a.thumbFile : a.fullFile), large = fileUrl(a.fullFile != null ? a.fullFile : a.thumbFile);
        return obj("thumbnail", small, "medium", large, "fullscreen", large, "fullsize", large);
    }

    private Map<String, Object> posterUrls(Asset a) {
        return a == null || a.thumbFile == null ? null : stills(a.thumbFile);
    }

    private Map<String, Object> stills(String file) {
        String url = fileUrl(file);
        return obj("thumbnail", url, "medium", url, "fullscreen", url, "fullsize", url);
    }

    /** A plain white 4:3 picture, made once. */
    private String cardFile() {
        String name = "card.jpg";
        if (!store.files.containsKey(name)) {
            BufferedImage card = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = card.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, card.getWidth(), card.getHeight());
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(card, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            store.files.put(name, new Store.StoredFile("image/jpeg", out.toByteArray()));
        }
        return name;
    }

    private Map<String, Object> commentJson(Comment c) {
        return obj("id", c.id, "userId", c.userId, "body", c.body, "createTime", c.time / 1000);
    }

    private Map<String, Object> userJson(User u) {
        return obj("id", u.id, "names", names(u), "avatarUrls", avatar(u), "email", address(u));
    }

    private Map<String, Object> users(Collection<String> ids) {
        Map<String, Object> users = new LinkedHashMap<>();
        for (String id : ids) if (store.users.containsKey(id)) users.put(id, userJson(store.users.get(id)));
        return users;
    }

    private static Map<String, Object> names(User u) {
        return names(u.firstName, u.lastName);
    }

    private static Map<String, Object> names(String first, String last) {
        String full = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        String initials = Arrays.stream(full.split("\\s+")).filter(w -> !w.isEmpty()).limit(2)
                .map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT)).collect(Collectors.joining());
        return obj("fullName", full, "shortName", first == null || last == null ? full : first, "initials", initials,
                "firstName", first, "lastName", last);
    }

    private Map<String, Object> avatar(User u) {
        Map<String, Object> images = u.avatarAssetId == null ? null : imageUrls(store.assets.get(u.avatarAssetId));
        return images == null ? obj() : obj("small", images.get("thumbnail"), "large", images.get("fullsize"));
    }

    private static List<Object> emailsJson(User u) {
        return u.emails.stream().map(Api::emailJson).collect(Collectors.toList());
    }

    private static Map<String, Object> emailJson(Email e) {
        return obj("email", e.address, "isPrimary", e.primary, "isVerified", e.verified);
    }

    private static List<Object> phonesJson(User u) {
        return u.phones.stream().map(Api::phoneJson).collect(Collectors.toList());
    }

    /** "+15550102000" -> "+1 (555) 010-2000"; other numbers as stored. */
    private static Map<String, Object> phoneJson(Phone p) {
        String d = p.number.replace("+", ""), pretty = p.number;
        if (d.length() == 11 && d.startsWith("1")) d = d.substring(1);
        if (d.length() == 10 && (p.number.startsWith("+1") || !p.number.startsWith("+")))
            pretty = (p.number.startsWith("+1") ? "+1 " : "") + "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
        return obj("phoneNumber", p.number, "prettyPhoneNumber", pretty, "isPrimary", p.primary);
    }

    private static String address(User u) {
        Email e = u.primaryEmail();
        return e == null ? null : e.address;
    }

    private static String phoneNumber(User u) {
        return u.phones.stream().filter(p -> p.primary).map(p -> p.number).findFirst().orElse(null);
    }

    private String displayName(Member m) {
        User u = m.userId == null ? null : store.users.get(m.userId);
        return u != null ? u.fullName() : m.name != null ? m.name : m.email != null ? m.email : m.phone != null ? m.phone : "someone";
    }

    private String fileUrl(String name) {
        return name == null ? null : base + "/files/" + name;
    }

    private static Long seconds(Long millis) {
        return millis == null ? null : millis / 1000;
    }

    // ---- small helpers ----

    /** A JSON object from key/value pairs; null values are left out. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            if (keysAndValues[i + 1] != null) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static <T> T find(Collection<T> items, java.util.function.Predicate<T> test, String what) {
        return items.stream().filter(test).findFirst().orElseThrow(() -> notFound(what));
    }

    private JsonNode readJson(String raw) {
        try {
            JsonNode n = mapper.readTree(raw);
            if (!n.isArray()) throw bad("Expected a JSON array: " + raw);
            return n;
        } catch (IOException e) {
            throw bad("Malformed JSON: " + raw);
        }
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() || v.asText().trim().isEmpty() ? null : v.asText().trim();
    }

    private static int integer(String s) {
        Double d = decimal(s);
        return d == null ? 0 : d.intValue();
    }

    private static Double decimal(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            throw bad("Not a number: " + s);
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null") ? null : s.trim();
    }

    private static String extension(String type, String filename) {
        switch (type) {
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/gif": return "gif";
            case "video/mp4": return "mp4";
            default:
                int dot = filename == null ? -1 : filename.lastIndexOf('.');
                return dot < 0 ? "bin" : filename.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        }
    }

    /** The first frame of a video as a JPEG, made with ffmpeg; null when that can't be done. */
    private static byte[] videoPoster(byte[] video) {
        Path in = null, out = null;
        try {
            in = Files.createTempFile("upload", ".video");
            out = Files.createTempFile("poster", ".jpg");
            Files.write(in, video);
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", in.toString(), "-frames:v", "1", "-f", "image2",
                    "-y", out.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return ffmpeg.waitFor() == 0 && Files.size(out) > 0 ? Files.readAllBytes(out) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            for (Path path : new Path[] {in, out}) {
                try {
                    if (path != null) Files.deleteIfExists(path);
                } catch (IOException ignored) {
                    // a temporary file left behind
                }
            }
        }
    }

    /** Width and height of an image, or null when ImageIO can't read its header. */
    private static int[] imageSize(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static ApiError bad(String description) {
        return ApiError.of(400, "invalid_request", description);
    }

    private static ApiError forbidden(String description) {
        return ApiError.of(403, "forbidden", description);
    }

    private static ApiError notFound(String what) {
        return ApiError.of(404, "not_found", "Unknown " + what + ".");
    }
}
