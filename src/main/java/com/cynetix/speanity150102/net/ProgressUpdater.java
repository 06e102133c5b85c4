/*
 * Runs on the UI thread and copies the owner's progress value into its progress dialog, if one is
 * set.
 */
package com.cynetix.speanity150102.net;

class ProgressUpdater implements Runnable {
	final FileUploadThread thread;

	ProgressUpdater(FileUploadThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		if (thread.owner.progressDialog != null) {
			thread.owner.progressDialog.setProgress(thread.owner.progress);
		}
	}		
}
