/*
 * Keeps a refresh token encrypted with Windows DPAPI in current-user scope by running a short
 * PowerShell script for each protect or unprotect call, with Base64 text on its standard input and
 * output. store encodes the chars to UTF-8, protects them and overwrites the token file, and load
 * reverses those steps. A pending revocation is only the existence of a separate empty file, so
 * the token and the mark are created and deleted independently. Plaintext buffers are zeroed once
 * used, and failures surface as SecureStorageException.
 */
package com.minonor.desktop;

import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the refresh token protected with current-user Windows DPAPI, through PowerShell, in a file
 * of its own; the revocation mark is an empty file beside it.
 */
public final class WindowsDpapiRefreshTokenStore implements RefreshTokenStore {
    /**
     * Format template in which dpapi fills the single %s with Protect or Unprotect. The script
     * reads all of standard input as Base64, passes no extra entropy ($null) and writes the result
     * as Base64 with no trailing newline. The Stop preference makes any error end the script.
     */
    private static final String SCRIPT = "$ErrorActionPreference='Stop';"
            + "Add-Type -AssemblyName System.Security;"
            + "$in=[Convert]::FromBase64String([Console]::In.ReadToEnd().Trim());"
            + "$out=[Security.Cryptography.ProtectedData]::%s($in,$null,"
            + "[Security.Cryptography.DataProtectionScope]::CurrentUser);"
            + "[Console]::Out.Write([Convert]::ToBase64String($out))";
    private final Path tokenFile;
    private final Path revocationMark;
    private final Path powershell;

    /**
     * Uses {@code %LOCALAPPDATA%\MinoNor\refresh-token.dpapi} and the system's Windows PowerShell.
     */
    public WindowsDpapiRefreshTokenStore() {
        this(Path.of(requiredEnvironment("LOCALAPPDATA"), "MinoNor", "refresh-token.dpapi"),
                Path.of(requiredEnvironment("SystemRoot"), "System32", "WindowsPowerShell", "v1.0", "powershell.exe"));
    }

    public WindowsDpapiRefreshTokenStore(Path tokenFile, Path powershell) {
        this.tokenFile = tokenFile;
        // The mark gets a sibling name in the same folder; for example, refresh-token.dpapi gives
        // refresh-token.dpapi.revocation-pending.
        this.revocationMark = tokenFile.resolveSibling(tokenFile.getFileName() + ".revocation-pending");
        this.powershell = powershell;
    }

    private static String requiredEnvironment(String name) {
        String value = System.getenv(name);
        if (value == null || value.isBlank()) throw new SecureStorageException(name + " is not set");
        return value;
    }

    @Override
    public void store(char[] refreshToken) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(refreshToken));
        // The encoder's backing array can be longer than its content, so only position to limit is
        // copied before the whole array is zeroed; the caller's char array is not cleared here.
        byte[] plain = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
        Arrays.fill(encoded.array(), (byte) 0);
        try {
            byte[] protectedBytes = dpapi("Protect", plain);
            // toAbsolutePath gives a bare relative file name a parent, and the call does nothing
            // when the folder exists.
            Files.createDirectories(tokenFile.toAbsolutePath().getParent());
            // Creates or truncates the file, so each store replaces the previous token.
            Files.write(tokenFile, protectedBytes);
        } catch (IOException error) {
            throw new SecureStorageException("The protected refresh token could not be written", error);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    @Override
    public Optional<char[]> load() {
        // A missing token file means no token, and no PowerShell process is started.
        if (!Files.exists(tokenFile)) return Optional.empty();
        byte[] plain = null;
        try {
            plain = dpapi("Unprotect", Files.readAllBytes(tokenFile));
            CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
            // Copies exactly the decoded chars into a new array for the caller, then zeroes the
            // decoder's buffer.
            char[] token = Arrays.copyOfRange(decoded.array(), decoded.position(), decoded.limit());
            Arrays.fill(decoded.array(), '\0');
            return Optional.of(token);
        } catch (IOException error) {
            throw new SecureStorageException("The protected refresh token could not be read", error);
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    @Override
    public void markRevocationPending() {
        try {
            Files.createDirectories(revocationMark.toAbsolutePath().getParent());
            if (!Files.exists(revocationMark)) Files.createFile(revocationMark);
        } catch (IOException error) {
            throw new SecureStorageException("The pending revocation could not be recorded", error);
        }
    }

    @Override
    public boolean revocationPending() {
        return Files.exists(revocationMark);
    }

    @Override
    public void clearRevocationPending() {
        delete(revocationMark);
    }

    @Override
    public void clear() {
        // Removes only the token; a pending revocation mark stays until clearRevocationPending.
        delete(tokenFile);
    }

    private static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException error) {
            throw new SecureStorageException("Secure storage could not be cleared", error);
        }
    }

    /**
     * Runs ProtectedData.Protect or Unprotect on {@code input}; both directions pass Base64 text.
     */
    private byte[] dpapi(String operation, byte[] input) throws IOException {
        // Standard error is discarded so nothing has to drain it; only standard output carries the
        // answer.
        Process process = new ProcessBuilder(powershell.toString(), "-NoProfile", "-NonInteractive",
                "-Command", String.format(SCRIPT, operation)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] request = Base64.getEncoder().encode(input);
        // Closing standard input here ends the stream that the script's ReadToEnd waits for, and
        // the script cannot go on until it does.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(request);
        } finally {
            Arrays.fill(request, (byte) 0);
        }
        byte[] answer;
        try (InputStream stdout = process.getInputStream()) {
            // Output is read to its end before waiting, so the 30-second limit starts only after
            // the process has closed its output.
            answer = stdout.readAllBytes();
        }
        try {
            // exitValue is reached only when waitFor returned true; a timeout or a non-zero exit
            // both kill the process and fail.
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new SecureStorageException("Current-user DPAPI " + operation + " failed");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new SecureStorageException("Current-user DPAPI was interrupted", interrupted);
        }
        try {
            // Whitespace is stripped before decoding; text that is not Base64 is reported as
            // malformed, and empty output decodes to an empty array.
            return Base64.getDecoder().decode(new String(answer, StandardCharsets.US_ASCII).strip());
        } catch (IllegalArgumentException malformed) {
            throw new SecureStorageException("Current-user DPAPI answered malformed data", malformed);
        } finally {
            Arrays.fill(answer, (byte) 0);
        }
    }
}
