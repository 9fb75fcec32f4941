/*
 * Part of the stand-in for the app's API server, upload host and file host, which can't be had:
 * the in-memory state of that replacement server. Callers synchronize on the Store instance.
 */
package com.synetro.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {
    static final List<String> SETTING_NAMES = Arrays.asList(
            "enable_mail_favorites", "enable_push_favorites", "enable_mail_members_added", "enable_push_members_added",
            "enable_mail_messages", "enable_push_messages", "enable_mail_cluster_invites", "enable_push_cluster_invites",
            "enable_mail_nudges", "enable_push_nudges", "enable_mail_photos_added", "enable_push_photos_added");
    static final List<String> PERMISSION_SETTINGS = Arrays.asList("post", "edit_metadata", "manage_members");

    static final class User {
        String id, firstName, lastName, password, avatarAssetId;
        final List<Email> emails = new ArrayList<>();
        final List<Phone> phones = new ArrayList<>();
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        final Set<String> pushRegistrations = new LinkedHashSet<>();

        Email primaryEmail() {
            return emails.stream().filter(e -> e.primary).findFirst().orElse(null);
        }

        String fullName() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    static final class Email {
        String address;
        boolean primary, verified;
        int verificationsSent;
    }

    static final class Phone {
        String number;
        boolean primary;
    }

    static final class Cluster {
        String id, name, creatorId, codeId, bannerPostId, archivedBy;
        long created, updated, archived;
        boolean codeEnabled = true;
        final Set<String> permissionSettings = new LinkedHashSet<>(PERMISSION_SETTINGS);
        final List<Member> members = new ArrayList<>();
        final List<MembershipRequest> requests = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
    }

    /** A row of a cluster's member list: an account (userId) or an invitation still unclaimed (userId null). */
    static final class Member {
        String userId, invitationId, inviterId, name, email, phone, facebookId;
        boolean admin, pending, muted;
        long joined;
        Long latestVisit;
        int visits, nudges;
    }

    static final class MembershipRequest {
        String id, userId;
        long time;
    }

    /** Something that happened in a cluster; feeds the activity page and the unread counts. */
    static final class Event {
        String kind, actorId, text, commentId;
        List<String> postIds = new ArrayList<>();
        long time;
    }

    static final class Post {
        String id, clusterId, userId, kind, assetId, overlayText, overlayFontStyle, placeName;
        Double overlayFontSize, aspectRatio, latitude, longitude, accuracy;
        final List<String> tags = new ArrayList<>();
        long time, timeTaken;
        final Map<String, Long> favorites = new LinkedHashMap<>();
        final Set<String> viewedBy = new LinkedHashSet<>(), flaggedBy = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Comment {
        String id, userId, body;
        long time;
    }

    static final class Asset {
        String id, ownerId, kind, fromLibrary, timeTaken, timeModified, duration, key, thumbFile, fullFile;
        int width, height, targetWidth, targetHeight;
        float quality;
        Double latitude, longitude, accuracy;

        boolean complete() {
            return fullFile != null;
        }
    }

    static final class InvitationCode {
        String id, code, clusterId, creatorId;
    }

    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();      // token -> user id
    final Map<String, String> autologinTokens = new HashMap<>();   // one-use token -> user id
    final Map<String, String> facebookTokens = new HashMap<>();    // token -> user id
    final Map<String, String> googleTokens = new HashMap<>();      // token -> user id
    final Map<String, String> emailVerifications = new HashMap<>(); // token -> address
    final Map<String, String> phoneCodes = new HashMap<>();        // user id + " " + phone -> code
    final Map<String, Long> passwordResets = new LinkedHashMap<>(); // address -> time asked
    final Map<String, Cluster> clusters = new LinkedHashMap<>();
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Asset> assets = new HashMap<>();
    final Map<String, InvitationCode> codes = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    /** Mail and text messages the server "sends": {to, text}. */
    final List<String[]> outbox = new ArrayList<>();
    boolean printMessages;

    private final SecureRandom random = new SecureRandom();
    private long sequence;

    String newId(String prefix) {
        return prefix + (++sequence);
    }

    String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    String newInvitationCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
            code = s.toString();
        } while (codeByText(code) != null);
        return code;
    }

    void send(String to, String text) {
        outbox.add(new String[] {to, text});
        if (printMessages) System.out.println("[message to " + to + "] " + text);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String normalizeEmail(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    /** Keeps a leading '+' and the digits: "+1 (555) 010-2000" -> "+15550102000". */
    static String normalizePhone(String phone) {
        if (phone == null) return null;
        String d = phone.replaceAll("[^0-9]", "");
        return d.isEmpty() ? null : (phone.trim().startsWith("+") ? "+" : "") + d;
    }

    User userByEmail(String email) {
        String e = normalizeEmail(email);
        for (User u : users.values())
            for (Email x : u.emails) if (x.address.equals(e)) return u;
        return null;
    }

    User userByPhone(String phone) {
        String p = normalizePhone(phone);
        for (User u : users.values())
            for (Phone x : u.phones) if (x.number.equals(p)) return u;
        return null;
    }

    InvitationCode codeByText(String code) {
        for (InvitationCode c : codes.values()) if (c.code.equalsIgnoreCase(code)) return c;
        return null;
    }

    /** The cluster holding an invitation with this id, or null. */
    Cluster clusterByInvitation(String invitationId) {
        for (Cluster c : clusters.values())
            if (invitation(c, invitationId) != null) return c;
        return null;
    }

    static Member invitation(Cluster c, String invitationId) {
        for (Member m : c.members) if (invitationId != null && invitationId.equals(m.invitationId)) return m;
        return null;
    }

    /** The row of this account in the cluster, pending or not. */
    static Member row(Cluster c, String userId) {
        for (Member m : c.members) if (userId != null && userId.equals(m.userId)) return m;
        return null;
    }

    /** The row of this account if it belongs to the cluster (added and not just queued). */
    static Member member(Cluster c, String userId) {
        Member m = row(c, userId);
        return m == null || m.pending ? null : m;
    }

    /**
     * Gives to this account the invitations sent to one of its verified e-mails or phones before it
     * had them; an invitation to a cluster it already belongs to is dropped.
     */
    void claimInvitations(User u) {
        for (Cluster c : clusters.values()) {
            for (Member m : new ArrayList<>(c.members)) {
                if (m.userId != null) continue;
                boolean mine = u.emails.stream().anyMatch(e -> e.verified && e.address.equals(m.email))
                        || u.phones.stream().anyMatch(p -> p.number.equals(m.phone));
                if (!mine) continue;
                if (row(c, u.id) != null) c.members.remove(m);
                else m.userId = u.id;
            }
        }
    }

    Event event(Cluster c, String kind, String actorId) {
        Event e = new Event();
        e.kind = kind;
        e.actorId = actorId;
        e.time = now();
        c.events.add(e);
        c.updated = e.time;
        return e;
    }
}
