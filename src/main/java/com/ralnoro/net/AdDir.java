package com.ralnoro.net;

import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.ui.AdLauncherIOBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

/**
 * The local folder of one ad, <ad location>/<order id>, a git clone of the ad's repository on the
 * server.
 */
public class AdDir {
	/**
	 * The files the ad's document uses, one relative path a line, written by the design
	 * application when it saves.
	 */
	private static final String FILES_USED = "filesused.txt";
	private static final String PREVIEW_DIR = "preview";

	private final String adId;
	private final String orderId;
	private final AdLauncherIOBase io;
	private String repository;
	private final HashMap<String, AdFile> adFiles = new HashMap<String, AdFile>();

	public AdDir(String adId, String orderId, AdLauncherIOBase io) {
		this.adId = adId;
		this.orderId = orderId;
		this.io = io;
	}

	/**
	 * The ad's folder; AdDirNotDefinedException when no ad location is set.
	 */
	public File getDir() throws AdDirNotDefinedException {
		String adLocation = io.getPrefs().getAdLocation();
		if (adLocation.isEmpty()) {
			throw new AdDirNotDefinedException("The ad location is not defined.");
		}
		return new File(adLocation, orderId);
	}

	/**
	 * Reads the repository URL and the files with their modified times from the server.
	 */
	public void loadAdFileInfo() throws Exception {
		JSONObject jsonObj = io.getSessionManager().send("get_ad_file_info", "adId", adId);
		repository = jsonObj.getString("repository");
		JSONArray files = jsonObj.getJSONArray("files");
		adFiles.clear();
		for (int i = 0; i < files.size(); i++) {
			JSONObject file = files.getJSONObject(i);
			adFiles.put(file.getString("name"), new AdFile(file.getString("name"), file.getLong("modified")));
		}
	}

	/**
	 * Clones the ad's repository into its folder. An existing clone is updated instead, unless
	 * overwrite deletes it first.
	 */
	public void cloneAd(boolean overwrite) throws Exception {
		File dir = getDir();
		if (overwrite) {
			deleteAdDir();
		}
		if (new File(dir, ".git").exists()) {
			merge();
		} else {
			Git.cloneRepository().setURI(repository).setDirectory(dir)
					.setProgressMonitor(io.getAdProgressMonitor(adId)).call().close();
		}
	}

	/**
	 * Gives the files the modified times the server holds for them.
	 */
	public void setFileModifiedTimes() throws AdDirNotDefinedException {
		File dir = getDir();
		for (AdFile adFile : adFiles.values()) {
			File file = new File(dir, adFile.getName());
			if (file.exists()) {
				file.setLastModified(adFile.getModified());
			}
		}
	}

	/**
	 * Deletes the list of files used, since only a list written during this checkout counts.
	 */
	public void deleteFilesUsed() throws AdDirNotDefinedException {
		new File(getDir(), FILES_USED).delete();
	}

	/**
	 * Deletes the preview images, for the same reason as the list of files used.
	 */
	public void deleteImageFiles() throws AdDirNotDefinedException {
		delete(new File(getDir(), PREVIEW_DIR));
	}

	/**
	 * Commits new, changed and deleted files, when anything changed.
	 */
	public void commit() throws Exception {
		Git git = Git.open(getDir());
		try {
			if (!git.status().call().isClean()) {
				git.add().addFilepattern(".").call();
				git.add().addFilepattern(".").setUpdate(true).call();
				git.commit().setMessage("Order id " + orderId + " changed by " + io.getSessionManager().getUserName()).call();
			}
		} finally {
			git.close();
		}
	}

	/**
	 * Fetches the remote changes and merges them into the folder.
	 */
	public void merge() throws Exception {
		Git git = Git.open(getDir());
		try {
			PullResult result = git.pull().setProgressMonitor(io.getAdProgressMonitor(adId)).call();
			if (!result.isSuccessful()) {
				throw new Exception("Merging the changes of order id " + orderId + " failed.");
			}
		} finally {
			git.close();
		}
	}

	/**
	 * Pushes the committed changes to the ad's repository.
	 */
	public void push() throws Exception {
		Git git = Git.open(getDir());
		try {
			for (PushResult result : git.push().setProgressMonitor(io.getAdProgressMonitor(adId)).call()) {
				for (RemoteRefUpdate update : result.getRemoteUpdates()) {
					if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
						throw new Exception("Pushing order id " + orderId + " failed: " + update.getStatus());
					}
				}
			}
		} finally {
			git.close();
		}
	}

	/**
	 * The files of the folder that the list of files used does not name (outside .git and the
	 * preview folder, other than the list itself). Without a list, there are none.
	 */
	public HashMap<String, AdFile> getUnusedFiles() throws AdDirNotDefinedException, IOException {
		HashMap<String, AdFile> unused = new HashMap<String, AdFile>();
		File filesUsed = new File(getDir(), FILES_USED);
		if (filesUsed.exists()) {
			HashSet<String> used = new HashSet<String>(Files.readAllLines(filesUsed.toPath(), StandardCharsets.UTF_8));
			used.add(FILES_USED);
			addUnusedFiles(getDir(), "", used, unused);
		}
		return unused;
	}

	private void addUnusedFiles(File dir, String prefix, HashSet<String> used, HashMap<String, AdFile> unused) {
		File[] files = dir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				if (!name.equals(".git") && !name.equals(PREVIEW_DIR)) {
					addUnusedFiles(file, name + "/", used, unused);
				}
			} else if (!used.contains(name)) {
				unused.put(name, new AdFile(name, file.lastModified()));
			}
		}
	}

	public void deleteAdDir() throws AdDirNotDefinedException {
		delete(getDir());
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}
}
