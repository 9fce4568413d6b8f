package se.zenmelia.phantom.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import se.zenmelia.phantom.common.Transaction;
import se.zenmelia.phantom.common.Utilities;

// Receives the list of Client Jars at connect, checks cached copies, downloads the rest and loads them.
class ClientJarLoader {
  private final Phantom phantom;
  private final ArrayList<Entry> entries = new ArrayList<>();
  // Entries the server has to send: those not cached, or whose cached copy is missing or stale
  private final ArrayList<Entry> loadedEntries = new ArrayList<>();
  /**
   * Sum of the sizes of the entries the server will send, which is the basis for the download
   * progress.
   */
  private int totalSize;
  private int loadedSize;
  /**
   * Stays -1 until the first data packet arrives, so closeCurrent does nothing before then.
   */
  private int currentIndex = -1;
  private int baseProgress;
  /**
   * Static, so a library path loaded by an earlier loader in this process is not loaded again.
   */
  private static final HashSet<String> loadedLibraries = new HashSet<>();


  ClientJarLoader(Phantom phantom, Transaction trans) {
    this.phantom = phantom;
    phantom.setConnectText(LocalizedTextStrings.get(20));
    int n = trans.readUShort();
    StringBuilder sb = new StringBuilder("Client Jar");
    if (n > 0) {
      if (n > 1) sb.append('s');
      sb.append(':');
    }
    for (int i = 0; i < n; i++) {
      try {
        Entry entry = new Entry(i, trans);
        entries.add(entry);
        sb.append(' ').append(entry.file.getName());
        // isComplete() is true for entries that must be transferred, and only their sizes count
        // toward totalSize.
        if (entry.isComplete()) {
          loadedEntries.add(entry);
          totalSize += entry.size;
        }
      } catch (IOException e) {
        // The message is logged and passed to exitMessage for every entry that cannot be read.
        String msg = LocalizedTextStrings.get(21) + ": " + e;
        phantom.logEvent(msg);
        phantom.exitMessage(msg);
      }
    }
    // Print the list of entries we're expecting
    if (n > 0) phantom.logConsole(sb.toString());
    // Progress reached so far, in percent
    baseProgress = phantom.getProgress();
    // Tell the server the total size and which entries to send
    trans = new Transaction();
    // The request carries the total size, then the list positions of the entries to send. Data
    // packets come back in this same order.
    trans.appendByte(82);
    trans.appendLong(totalSize);
    n = loadedEntries.size();
    trans.appendUShort(n);
    for (int i = 0; i < n; i++) trans.appendUShort(loadedEntries.get(i).index);
    phantom.sendRequest(trans, true);
  }

  // Loads the native libraries for this platform and hands the archives to the image manager. Temporary archives are
  // deleted afterwards.
  void loadNativeLibraries() {
    if (entries.size() > 0) {
      LinkedHashMap<File, Boolean> archiveMap = new LinkedHashMap<>();
      for (Entry entry : entries) {
        // Prefer the canonical path
        String path;
        try {
          path = entry.file.getCanonicalPath();
        } catch (IOException e) {
          path = entry.file.getAbsolutePath();
        }
        // Load the native library, if this is an .SO/.DLL object
        String ext = entry.name.toUpperCase();
        // The extension is taken from the entry name, not from the file on disk.
        if (ext.endsWith(".DLL") || ext.endsWith(".SO")) {
          // See if we're in the Windows or *nix circuit, and if the extension is '.DLL' or '.SO' accordingly
          String platformExt = Plaf.isWindows ? ".DLL" : ".SO";
          // Only the extension that matches the platform is loaded, so a .SO listed on Windows is
          // skipped.
          if (ext.endsWith(platformExt) && ((platformExt.equals(".DLL") && Plaf.isWindows) || (platformExt.equals(".SO") && !Plaf.isWindows))) {
            try {
              if (loadedLibraries.contains(path)) {
                System.out.println("Native library " + path + " already loaded: skipping");
              }
              else {
                // A load failure is an Error, such as UnsatisfiedLinkError, so Throwable is caught
                // below. The failure is logged and the loop continues.
                Runtime.getRuntime().load(path);
                System.out.println("Loaded native library " + path);
                loadedLibraries.add(path);
              }
            } catch (Throwable e) {
              String msg = "Error loading native library " + path + ": " + e;
              System.err.println(msg);
              phantom.logEvent(msg);
            }
          }
        }
        // A JAR or ZIP file is mapped to whether it is cached; a file listed more than once counts as cached if any
        // listing is
        else if (Utilities.isJarOrZip(ext)) {
          // A file already marked cached stays cached. An uncached mark is overwritten by the
          // later listing. The LinkedHashMap keeps the list order for addClientJars.
          Boolean opt = archiveMap.get(entry.file);
          if (opt == null) opt = Boolean.valueOf(entry.cached);
          else if (opt.booleanValue()) continue;
          archiveMap.put(entry.file, opt);
        }
      }
      if (!archiveMap.isEmpty()) {
        phantom.getImageManager().addClientJars(archiveMap);
        for (Map.Entry<File,Boolean> e : archiveMap.entrySet()) {
          // Non-cached archives are temporary files: delete them
          if (!e.getValue().booleanValue()) {
            File file = e.getKey();
            // Deletion comes after addClientJars. A failure is only logged, and deleteOnExit still
            // applies.
            if (!file.delete()) phantom.logEvent("Failed deleting temporary Client Jar " + file);
          }
        }
      }
    }
  }

  // Checks that 'target' lies below the directory 'dir'
  private static boolean isInsideDirectory(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    // The trailing separator stops "/a/b" from matching "/a/bc/x". Canonical paths resolve ".."
    // and links.
    if (!base.endsWith(File.separator)) base += File.separator;
    return target.getCanonicalPath().startsWith(base);
  }

  // Are there any entries the server will send?
  boolean hasPendingEntries() {
    return !loadedEntries.isEmpty();
  }

  // Processes one data packet for the current entry; the packets arrive in entry order. Returns 'true' when the last
  // entry is complete.
  boolean onNewData(Transaction trans) {
    // The finished entry has already closed its own stream. When readChunk fails it returns false,
    // so the index does not advance.
    if (currentIndex < 0) currentIndex = 0;
    // Process a batch of incoming data for this entry
    if (loadedEntries.get(currentIndex).readChunk(trans)) {
      // Entry complete: advance to the next one
      if (++currentIndex == loadedEntries.size()) {
        closeCurrent();
        return true;
      }
    }
    return false;
  }

  // Closes the output stream of the current entry. Safe to use even if no stream has been allocated yet.
  void closeCurrent() {
    // The bounds check covers both before the first packet and after the last entry.
    if (currentIndex >= 0 && currentIndex < loadedEntries.size()) loadedEntries.get(currentIndex).closeOutput();
  }

  // This describes a Client Jar that is either cached or not cached, and holds on to the associated output stream
  // we use during the transfer.
  class Entry {
    private final String name;
    private final int index;
    private final File file;
    private final int size;
    private final int crc;
    // True if the entry has to be transferred by the server
    private boolean complete;
    private int written;
    private BufferedOutputStream output;
    private final boolean cached;

    Entry(int index, Transaction trans) throws IOException {
      this.index = index;
      // Sub-directory below the user's private directory for cached entries
      String pathName = trans.readString();
      // The fields are read in this order: path, cached flag, name, size, CRC.
      cached = trans.readBoolean();
      name = trans.readString();
      size = trans.readLong();
      crc = trans.readLong();

      // Non-cached entries are written to a temporary file that is deleted on exit
      if (!cached) {
        // Backslashes become '/', so both kinds of directory prefix are stripped. For example
        // "lib\x.jar" gives "x.jar", which ends the temp file name.
        pathName = name.replace('\\', '/');
        int idx = pathName.lastIndexOf('/');
        if (idx >= 0) pathName = pathName.substring(idx + 1);
        file = File.createTempFile("client-", '-' + pathName);
        file.deleteOnExit();
        complete = true;
      }
      // Cached entries are kept below the user's private directory
      else {
        String propName = Utilities.getUserPrivateDirectory();
        if (propName == null) {
          file = null;
          // With file null and complete false, the entry is never transferred.
          phantom.exitForSecurity("User's home directory couldn't be retrieved.");
        }
        else {
          pathName = propName + pathName + File.separator + name;
          File target = new File(pathName);
          // Only a path that resolves inside the private directory is accepted.
          if (!isInsideDirectory(new File(propName), target)) {
            file = null;
            phantom.exitForSecurity("Client Jar path is outside the user's private directory.");
            return;
          }
          file = target;
          // The size check comes first, so a file of the wrong length is fetched again without
          // computing its CRC.
          if (file.exists() && (int)file.length() == size) {
            // Size matches, compare CRC and if this is successful we've got the file cached and ready to go.
            phantom.setConnectText(LocalizedTextStrings.get(22) + ' ' + name);
            BufferedInputStream input = null;
            boolean skip = false;
            try {
              input = new BufferedInputStream(new FileInputStream(file));
              CRC32 checksum = new CRC32();
              byte[] bytes = new byte[4096];
              for (int n, left = size; left > 0; left -= n) {
                n = Math.min(left, bytes.length);
                // Any short read counts as a mismatch, and the file is fetched again.
                if (input.read(bytes, 0, n) != n) throw new EOFException(pathName);
                checksum.update(bytes, 0, n);
              }
              // CRC32 yields an unsigned 32-bit value, which is cast to int to match the CRC as it
              // was read.
              if (this.crc == (int)checksum.getValue()) skip = true;
            } catch (IOException e) {
              // Unreadable cached file: fetch it again
            } finally {
              if (input != null) try {
                input.close();
              } catch (IOException e) {
              }
            }
            if (skip) return;
          }
          // Reached when the file is missing, has the wrong size, fails the CRC check, or cannot
          // be read.
          complete = true;
        }
      }
    }

    boolean isComplete() {
      return complete;
    }

    void closeOutput() {
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
        }
        output = null;
      }
    }

    boolean readChunk(Transaction trans) {
      // Every data packet must start with 1.
      if (trans.readByte() != 1) throw new InternalError("PClientJars.onNewData: byte != 1");
      int n = trans.readUShort();
      byte[] chunk = trans.readBytes(n);

      // Acknowledge the packet
      trans = new Transaction();
      // Each packet is acknowledged before its bytes are written.
      trans.appendByte(82);
      trans.appendByte(2);
      phantom.sendRequest(trans, true);

      try {
        // The file is opened on the first chunk. If mkdirs fails, this is only logged, and
        // FileOutputStream then throws.
        if (output == null) {
          phantom.setConnectText(LocalizedTextStrings.get(23) + ' ' + name);
          File dir = file.getParentFile();
          if (!dir.exists() && !dir.mkdirs()) phantom.logEvent(LocalizedTextStrings.get(24) + ": " + dir.getPath());
          output = new BufferedOutputStream(new FileOutputStream(file));
        }
        output.write(chunk);
        written += n;
        loadedSize += n;
        // Update the progress over the remaining percentage
        long scale = 100;
        if (totalSize > 0) {
          // long prevents int overflow once loadedSize exceeds about 21 MB. With baseProgress 40
          // and 500 of 1000 bytes loaded, scale is 30 and progress reaches 70.
          scale = (long)(100 - baseProgress) * loadedSize / totalSize;
        }
        phantom.setProgress(-((int)scale + baseProgress));
        // An entry ends exactly when written equals its size.
        if (written != size) return false;
        closeOutput();
      } catch (IOException e) {
        String msg = LocalizedTextStrings.get(25) + ": " + e;
        phantom.logEvent(msg);
        closeOutput();
        phantom.exitMessage(msg);
        return false;
      }
      // File transfer for this entry is complete
      return true;
    }
  }

}
