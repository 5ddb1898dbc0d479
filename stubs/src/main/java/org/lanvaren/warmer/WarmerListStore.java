/*
 * Stand-in for the LanvaRen edge library (no registry serves it): the warmer lists an edge keeps
 * in its data folder, one text file a list, one cache key suffix a line.
 */
package org.lanvaren.warmer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The warmer lists kept in one folder. */
public class WarmerListStore {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,99}");

    private final Path folder;

    public WarmerListStore(Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
    }

    /** Null when {@code name} may name a list, else why it may not. */
    public static String nameProblem(String name) {
        if (null == name || name.isEmpty()) {
            return "a list name is required";
        }
        return NAME.matcher(name).matches() ? null
                : "a list name is up to 100 letters, digits, '.', '_' or '-', not starting with a sign";
    }

    /** Every list, name to line count. */
    public Map<String, Long> lists() throws IOException {
        Map<String, Long> lists = new TreeMap<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                lists.put(file.getFileName().toString(), (long) lines(file.getFileName().toString()).size());
            }
        }
        return lists;
    }

    public Path file(String name) {
        return folder.resolve(name);
    }

    public boolean exists(String name) {
        return Files.isRegularFile(file(name));
    }

    /** The list's non-blank lines. */
    public List<String> lines(String name) throws IOException {
        return Files.readAllLines(file(name), StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(line -> !line.isEmpty()).toList();
    }

    /** The sha256 of the list's bytes, or null when there is no such list. */
    public String sha256(String name) throws IOException {
        return exists(name) ? sha256(Files.readAllBytes(file(name))) : null;
    }

    /**
     * Writes a list from a stream, unless {@code baseHash} is given and is not the list's current
     * hash: then nothing is written and the reason is answered. Null when written.
     */
    public synchronized String write(String name, InputStream in, String baseHash) throws IOException {
        String current = sha256(name);
        if (null != baseHash && !baseHash.isBlank() && !baseHash.trim().equals(current)) {
            return "the list changed since it was read (base hash " + baseHash.trim() + ", now " + current + ")";
        }
        Path temp = Files.createTempFile(folder.getParent(), name, ".part");
        Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
        Files.move(temp, file(name), StandardCopyOption.REPLACE_EXISTING);
        return null;
    }

    public boolean delete(String name) throws IOException {
        return Files.deleteIfExists(file(name));
    }

    public static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
