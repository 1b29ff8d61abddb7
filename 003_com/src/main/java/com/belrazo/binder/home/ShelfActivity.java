package com.belrazo.binder.home;

import android.os.Bundle;

import com.belrazo.binder.browser2.StackDialogFragment;
import com.belrazo.binder.todo.TodoFragment2;

public class ShelfActivity extends StackDialogFragment {
	
	/* (non-Javadoc)
	 * @see com.belrazo.binder.browser2.StackDialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		if (icicle == null) {
			super.pushFragment(new TodoFragment2());
		}
	}

}
