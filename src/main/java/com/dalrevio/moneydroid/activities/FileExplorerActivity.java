/*
 * Lets the user browse folders and pick a file, returning it to the calling activity as a file Uri
 * in the result intent. initIntent reads the start folder and an optional fixed path list;
 * getFileList then fills mFileList, which the adapter shows and whose positions every click
 * handler indexes. Tapping a folder descends into it, tapping the up entry trims the last path
 * segment, and tapping a file finishes with RESULT_OK. A long press opens an action mode that can
 * delete the pressed entry; a context-menu delete path asks for confirmation first.
 */
package com.dalrevio.moneydroid.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.adapter.FileAdapter;
import com.dalrevio.moneydroid.comparators.FileComparator;
import com.dalrevio.moneydroid.db.FileManager;
import com.dalrevio.moneydroid.dialogs.Dialogs;
import com.dalrevio.moneydroid.dialogs.WaitDialog;
import com.dalrevio.moneydroid.util.Compatibility;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.T;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorerActivity extends ListActivity implements
	View.OnCreateContextMenuListener
{
	private static final String tag = FileExplorerActivity.class.getSimpleName();

	public static final int REQUEST_CODE = 11218;
	/* Arguments */
	public static final String INTENT_EXTRA_ROOT_DIR = "root_dir";
	/**
	 * Paths to show as a fixed list; they are only used when INTENT_EXTRA_IS_VIRTUAL is also true.
	 */
	public static final String INTENT_EXTRA_FILE_LIST = "file_list";
	public static final String INTENT_EXTRA_IS_VIRTUAL = "is_virtual";

	private Context mContext;
	private FileAdapter mFileAdapter;

	/**
	 * Folder currently shown; getFileList builds each child path from it, so it must already point
	 * at the folder being listed.
	 */
	private File mCurrentRootDir = new File(""
	    + Environment.getExternalStorageDirectory());
	private ArrayList<File> mDirHistory = new ArrayList<File>();
	private ArrayList<File> mFileList = new ArrayList<File>();
	private boolean mIsVirualList = false;
	/**
	 * Top folder: no up entry is offered when the shown folder equals this one.
	 */
	private File mRootDir = new File(""
	    + Environment.getExternalStorageDirectory());
	/**
	 * Starts true for each new instance, so the first onCreate shows the prompt title instead of
	 * the path.
	 */
	private boolean onCreate = true;

	/**
	 * In virtual mode, mFileList is kept as given and only sorted. Otherwise the folder is created
	 * if absent, its visible entries replace mFileList, and an up entry goes first. If the folder
	 * still does not exist, an empty list is returned and mFileList is left as it was.
	 */
	private ArrayList<File> getFileList(File dir)
	{
		ArrayList<File> list = new ArrayList<File>();
		if (!mIsVirualList)
		{
			try
			{
				dir.mkdirs();
			}
			catch (SecurityException e)
			{
				MDLog.e(tag, "Could not write on SD card");
			}
		}
		MDLog.d(tag, "loadFileList for: " + dir, false);
		if (!dir.exists() && !mIsVirualList)
		{
			MDLog.e(tag, "path does not exist: " + dir.getAbsolutePath());
		}
		else
		{
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					// Filters based on whether the file is hidden or not

					return (sel.isFile() || sel.isDirectory()) && !sel.isHidden();

				}
			};

			if (!mIsVirualList)
			{
				String[] fList = dir.list(filter);
				mFileList = new ArrayList<File>();
				// list() gives null for a folder that cannot be read; it is shown empty then.
				for (int i = 0; fList != null && i < fList.length; i++)
				{
					// Children are resolved against mCurrentRootDir, not dir, so callers set
					// mCurrentRootDir first or pass it in.
					mFileList.add(new File(mCurrentRootDir + File.separator + fList[i]));
				}
			}

			// Collections.sort is stable, so the name order survives among entries the second
			// comparator ranks equal.
			Collections.sort(mFileList, FileComparator.NAME_COMPARATOR_RISE);
			Collections.sort(mFileList, FileComparator.DIR_COMPARATOR_RISE);
			if (!dir.getAbsolutePath().equals(mRootDir.getAbsolutePath()) && !mIsVirualList)
			{
				// Index 0 holds the up entry, so list positions stay aligned with mFileList, which
				// the click handlers index.
				mFileList.add(0, new File(getString(R.string.files_up)));
			}
			list = mFileList;
		}

		return list;
	}

	private File getRealFile(File file)
	{
		return new File(mCurrentRootDir + File.separator + file);
	}

	private void initIntent()
	{
		// Without a root extra, browsing starts at the app's own data folder.
		CharSequence root = getIntent().getCharSequenceExtra(INTENT_EXTRA_ROOT_DIR);
		if (root != null)
			mCurrentRootDir = new File(root.toString());
		else
			mCurrentRootDir = new File(FileManager.getMoneyDroidPath());

		List<String> pathList = getIntent().getStringArrayListExtra(
		    INTENT_EXTRA_FILE_LIST);

		boolean isVirtual = getIntent().getBooleanExtra(INTENT_EXTRA_IS_VIRTUAL,
		    false);
		// Virtual mode needs both the list and the flag; otherwise the list extra is ignored and
		// the folder is read from disk.
		if (pathList != null && isVirtual)
		{
			mIsVirualList = true;
			mFileList = new ArrayList<File>();
			for (String path : pathList)
			{
				mFileList.add(new File(path));
			}
			return;
		}
	}

	AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		// Called when the user long-clicks on someView
		@SuppressLint("NewApi")
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos,
		    long id)
		{
			// The pressed file is stored for the action mode callback, which reads it when the
			// mode is created and when an item is clicked.
			mActionModeFile = (File) mAdapter.getItem(pos);
			if (Compatibility.isAtLeastApi(Build.VERSION_CODES.HONEYCOMB))
				getListView().setItemChecked(pos, true);
			view.setSelected(true);
			mActionMode = startActionMode(mActionModeCallback);
			// Returning true consumes the long press, so it is not also handled as a normal click.
			return true;
		}
	};

	ListAdapter mAdapter;
	protected ActionMode mActionMode;
	File mActionModeFile = null;

	private static final int CONTEXT_MENU_DELETE = 1;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		MDLog.d(tag, "onContextItemSelected");
		return super.onContextItemSelected(item);
	}

	private void clearActionMode()
	{
		if (mActionMode != null)
		{
			mActionMode.finish();
		}
		mActionModeFile = null;
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean didSomething = true;
			// The file is cleared once an action finishes, so a late click on a stale mode does
			// nothing.
			if (mActionModeFile == null)
				return false;
			switch (item.getItemId())
			{
			case CONTEXT_MENU_DELETE:
				if (FileManager.delete(mActionModeFile) > 0)
					mFileAdapter.remove(mFileList.indexOf(mActionModeFile));
				break;
			default:
				break;
			}

			// Finishing the mode triggers onDestroyActionMode, which nulls mActionMode.
			clearActionMode();

			return didSomething;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			boolean didSomething = false;
			// Returning false here makes Android abort the action mode when no file was recorded.
			if (mActionModeFile != null)
			{
				mode.setTitle(mActionModeFile.getName());
				(menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 5, getString(R.string.context_menu_delete))).setIcon(R.drawable.ic_menu_delete);
				didSomething = true;
			}

			return didSomething;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// False tells Android the menu built in onCreateActionMode needs no update.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		// Must run before getFileList, since it sets the start folder and may switch to virtual
		// mode.
		initIntent();
		setTitle(R.string.label_fileExplorer);
		mFileAdapter = new FileAdapter(mContext);
		mFileAdapter.setFiles(getFileList(mCurrentRootDir));
		mAdapter = mFileAdapter;
		setListAdapter(mFileAdapter);
		getListView().setFastScrollEnabled(true);
		getListView().setOnItemLongClickListener(mOnItemLongClickListener);

		if (onCreate)
		{
			setTitle(R.string.files_select_a_file);
			onCreate = false;
		}
		else
			setTitle(mCurrentRootDir.getAbsolutePath());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	    ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(R.string.context_menu_dialog_title);
		menu.add(0, CONTEXT_MENU_DELETE, 13, R.string.context_menu_delete);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		final File selectedFile = mFileList.get(position);
		if (selectedFile.isDirectory())
		{
			// remember previous directory in our directory history
			mDirHistory.add(selectedFile);
			mCurrentRootDir = new File("" + selectedFile);
			mFileAdapter.setFiles(getFileList(selectedFile));
		}
		// special directory "up"
		else if (FileManager.isUpDir(selectedFile))
		{
			MDLog.d(tag, "Up clicked");
			// Cuts at the last separator, e.g. /sdcard/MoneyDroid/backup becomes
			// /sdcard/MoneyDroid.
			mCurrentRootDir = new File(mCurrentRootDir.toString().substring(0,
			    mCurrentRootDir.toString().lastIndexOf(File.separator)));
			// getFileList rebuilds mFileList for a real folder; the up entry is only added outside
			// virtual mode.
			mFileList = null;
			mFileAdapter.setFiles(getFileList(mCurrentRootDir));
		}
		else
		{
			// Return the selected file to the caller
			Intent intent = new Intent();
			intent.setType("text/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
			// Lets the caller know whether the file came from the fixed list or from browsing.
			intent.putExtra(INTENT_EXTRA_IS_VIRTUAL, mIsVirualList);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		MDLog.d(tag, "onMenuItemSelected");
		// The context-menu position indexes mFileList, the same list the adapter shows.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final File selectedFile = mFileList.get(info.position);
		// The up entry cannot be deleted; selecting it just consumes the menu event.
		if (!FileManager.isUpDir(selectedFile))
		{
			switch (item.getItemId())
			{
			case CONTEXT_MENU_DELETE:
				Dialogs.promptFastConfirmDialog(mContext,new DialogInterface.OnClickListener()
				    {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The wait dialog wraps the delete and is dismissed on both success and
						// failure.
						int dialogId = WaitDialog.show(mContext);
						// Delete the files
						if (FileManager.delete(selectedFile) > 0)
						{
							mFileAdapter.remove(info.position);
							T.Toast(mContext, R.string.global_done);
						}
						else
						{
							T.Toast(mContext, R.string.global_failed);
						}
						WaitDialog.dismiss(dialogId);
					}
				});
				break;

			default:
				// Menu items other than delete go to the default handling.
				return super.onMenuItemSelected(featureId, item);
			}
		}
		return true;
	}

}
