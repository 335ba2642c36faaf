/*
 * Swaps an editable field into the table screen in place of a label so the user can change the
 * database version, the current table's name or a column header. Each showAs method points the
 * Save menu item at the manager that will commit the change. It disables the surrounding controls,
 * copies the label's text, typeface and size, swaps itself into the label's parent and opens the
 * keyboard. hideIfShowing reverses the swap through the static removedView. The static
 * editor-action listener also drives the row-number field and the per-column field editors, whose
 * keyboard action onCreateInputConnection picks from the view id.
 */
package com.garvitra.sqliteeditor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomEditText extends EditText {

	/**
	 * One instance per editor; showAsTable and showAsColumn overwrite its width and height with
	 * the replaced view's size, so the editor fills exactly the label's area.
	 */
	private final ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);	
	/**
	 * The view last taken out of the layout by a showAs method; being static, it is shared by
	 * every instance and only the latest swap can be undone.
	 */
	private static View removedView;	
	static final TextView.OnEditorActionListener editorActionListener=new EditorActionListener();	
	private static class EditorActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView textView,int actionId,KeyEvent event) {
			// Returning true consumes the action; GO and any unlisted action are always consumed.
			boolean continueProcessingIme=true;			
			switch (actionId) {
				case EditorInfo.IME_ACTION_GO:
					moveToPosition();
					break;
				case EditorInfo.IME_ACTION_NEXT:
					// Expects the field to sit inside a column layout whose parent holds every
					// column in display order.
					ViewGroup column=(ViewGroup)textView.getParent();
					ViewGroup parent=(ViewGroup)column.getParent();
					// From the last column, wrap focus around to the first one
					if (column==parent.getChildAt(parent.getChildCount()-1))
					{
						ViewGroup firstColumn=(ViewGroup)parent.getChildAt(0);
						View nextColumn=firstColumn.findViewById(R.id.columnFieldEditTextField);
						nextColumn.requestFocus();
					}
					else
					{
						// Returning false lets the framework's default NEXT handling move focus to
						// the following column.
						continueProcessingIme=false;
					}
					break;
			}
			return continueProcessingIme;
		}
	}
	
	public CustomEditText(Context context) {
		super(context);
		setLayoutParams(layoutParams);
		setSelectAllOnFocus(true);
		setOnEditorActionListener(editorActionListener);
		setBackgroundResource(R.drawable.selector_stroke_black_brown);
		setPadding(3,1,3,1);
		setGravity(Gravity.CENTER);
	}

	// called by the xml
	public CustomEditText(Context context,AttributeSet a) {
		super(context,a);
		setLayoutParams(layoutParams);
		setOnEditorActionListener(editorActionListener);
	}
	
	/**
	 * Reads the 1-based row number typed into the row field, e.g. "5" becomes index 4. "0" gives
	 * -1, and a number past the cursor's end makes moveToPosition return false; both show a toast.
	 * An empty field does nothing.
	 */
	private static final void moveToPosition() {
		if (G.editTextCurrentRow.length()!=0) {
			int requestedPosition=Integer.valueOf(G.editTextCurrentRow.getText().toString())-1;
			if (requestedPosition>=0&&G.cursor.moveToPosition(requestedPosition)) {
				G.currentRowIndex=requestedPosition;
				G.uiManager.displayTableRow(G.currentTableIndex,requestedPosition);
				G.uiManager.updateCheckboxIfInSelectionMode();
			}
			else {
				G.toast("invalid position");
			}
		}
	}


	/**
	 * Save is routed to G.uiManager; the label is replaced at child index 1 with its own layout
	 * params and the keyboard is numeric.
	 */
	final void showAsDatabaseVersion() {
		G.menu.findItem(R.id.menuSave).setTitle("Save").setOnMenuItemClickListener(G.uiManager);
		G.toggleCancelSaveMenu(true);
		enableViews(false);
		LinearLayout tableLinearLayoutDbVersionParent=(LinearLayout)G.linearLayoutTable.findViewById(R.id.tableLinearLayoutDbVersionParent);
		TextView selectedView=G.textViewDatabaseVersion;
		removedView=selectedView;
		CharSequence string=selectedView.getText();
		setTypeface(selectedView.getTypeface());
		setText(string);
		setHint(string);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,selectedView.getTextSize());
		setInputType(InputType.TYPE_CLASS_NUMBER);
		tableLinearLayoutDbVersionParent.removeView(selectedView);
		tableLinearLayoutDbVersionParent.addView(this,1,selectedView.getLayoutParams());	
		requestFocus();
		showSoftInputDelayed();
	}


	final void showAsTable() {
		// 2 marks table-name editing; enableViews and hideIfShowing read this value.
		G.actionId=2;
		G.menu.findItem(R.id.menuSave).setTitle("Save").setOnMenuItemClickListener(G.tableManager);
		G.toggleCancelSaveMenu(true);
		enableViews(false);
		LinearLayout linearLayout=(LinearLayout)G.linearLayoutTable.findViewById(R.id.tableLinearLayout1);
		String string=G.tables[G.currentTableIndex];
		TextView selectedView=(TextView)G.spinnerTables.getSelectedView();
		setTypeface(selectedView.getTypeface());
		setText(string);
		setHint(string);
		setInputType(InputType.TYPE_CLASS_TEXT);
		setTextSize(TypedValue.COMPLEX_UNIT_PX,selectedView.getTextSize());
		G.toggleCancelSaveMenu(true);
		removedView=G.spinnerTables;
		linearLayout.removeView(removedView);
		// Takes the spinner's last laid-out size, still held after removeView.
		layoutParams.width=removedView.getWidth();
		layoutParams.height=removedView.getHeight();
		linearLayout.addView(this,layoutParams);	
		requestFocus();
		showSoftInputDelayed();
	}


	/**
	 * Posts G.showSoftInput to G.handler 200 ms later, after the swap and requestFocus in the
	 * caller have run.
	 */
	private final void showSoftInputDelayed() {
		G.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				G.showSoftInput();
			}
		},200);		
	}


	final void showAsColumn() {
		// 1 marks column editing, which makes hideIfShowing restore the header at index 0.
		G.actionId=1;
		G.menu.findItem(R.id.menuSave).setTitle("save").setOnMenuItemClickListener(G.columnManager);
		G.toggleCancelSaveMenu(true);
		enableViews(false);
		// Uses the column layout at G.currentColumnIndex; its header is removed and the editor
		// inserted at index 0.
		LinearLayout linearLayout=(LinearLayout)G.linearLayoutRowParent.getChildAt(G.currentColumnIndex);
		TextView textViewColumn=(TextView)linearLayout.findViewById(R.id.columnFieldTextViewColumn);
		removedView=textViewColumn;
		setInputType(InputType.TYPE_CLASS_TEXT);
		CharSequence string=textViewColumn.getText();
		setTypeface(textViewColumn.getTypeface());
		setTextSize(TypedValue.COMPLEX_UNIT_PX,textViewColumn.getTextSize());
		setText(string);
		setHint(string);
		linearLayout.removeView(textViewColumn);
		layoutParams.width=textViewColumn.getWidth();
		layoutParams.height=textViewColumn.getHeight();
		linearLayout.addView(this,0,layoutParams);
		requestFocus();
		showSoftInputDelayed();
	}


	/**
	 * A null parent means the editor is not in the layout, so only the controls are re-enabled.
	 * Otherwise the removed view goes back at index 0 for column edits (actionId 1) and at index 1
	 * for the others.
	 */
	final void hideIfShowing() {
		enableViews(true);
		ViewGroup viewParent=(ViewGroup)getParent();
		if (viewParent!=null) {
			viewParent.removeView(this);	
			int index=G.actionId==1?0:1;
			viewParent.addView(removedView,index);
		}
	}

	final void enableViews(boolean enable) {
		G.spinnerTables.setEnabled(enable);
		// Per-column field editors and labels are toggled only when actionId is non-zero.
		if (G.actionId!=0) {
			for (int i=0;i<G.linearLayoutRowParent.getChildCount();i++) {
				View linearLayout=G.linearLayoutRowParent.getChildAt(i);
				linearLayout.findViewById(R.id.columnFieldEditTextField).setEnabled(enable);
				linearLayout.findViewById(R.id.columnFieldTextViewField).setEnabled(enable);
			}
		}
		G.spinnerDatabases.setEnabled(enable);
		G.editTextSearchBox.setEnabled(enable);
		G.checkBoxSearchNull.setEnabled(enable);
		G.imageViewSearch.setEnabled(enable);
		G.imageViewPrevious.setEnabled(enable);
		G.editTextCurrentRow.setEnabled(enable);
		G.textViewSlash.setEnabled(enable);
		G.textViewRowCount.setEnabled(enable);
		G.imageViewNext.setEnabled(enable);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection=super.onCreateInputConnection(outAttrs);
		// Set after super so it replaces whatever super put in imeOptions; ids other than the two
		// below get no action button.
		int imeActions=EditorInfo.IME_ACTION_NONE;
		int id=getId();
		if (id==R.id.columnFieldEditTextField) {
			imeActions=EditorInfo.IME_ACTION_NEXT;
		}
		else if (id==R.id.tableEditTextCurrentRow) {
			imeActions=EditorInfo.IME_ACTION_GO;
		}		
		outAttrs.imeOptions=imeActions;
		return connection;
	}
}
