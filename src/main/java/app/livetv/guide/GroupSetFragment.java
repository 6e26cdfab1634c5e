/*
 * Dialog fragment for choosing channel groups. onCreateView inflates the layout, binds two lists
 * and three buttons, and wires them together. The select-all, unselect-all and submit buttons each
 * get a GroupFilterClickListener with this fragment as owner and modes 0, 1 and 2. The
 * essential-group list and the main list each get a GroupTagAdapter built with this fragment, told
 * apart by a true or false flag, and a vertical LinearLayoutManager. The essential list is made
 * non-focusable, so focus stays on the main list and the buttons.
 */
package app.livetv.guide;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sbox.leanback.catchontv.R;
import guide.GroupTagAdapter;
import kotlin.jvm.internal.Intrinsics;

public final class GroupSetFragment extends androidx.fragment.app.DialogFragment {
   
   /**
    * Click listener passed in at construction and kept in a public field for other code to read.
    */
   public DialogInterface.OnClickListener listener;
   
   /**
    * Set in onCreateView; read it through getEssentialGroupView, which throws while it is still
    * null.
    */
   public RecyclerView essentialGroupView;
   
   public RecyclerView recyclerView;
   
   public Button selAllButton;
   
   public Button unselAllButton;
   
   public Button submitButton;
   
   public View editModeView;
   
   /**
    * Returns the list, or throws Kotlin's UninitializedPropertyAccessException naming the
    * property, so use before onCreateView fails at once.
    */
   public final RecyclerView getEssentialGroupView() {
      RecyclerView recyclerView = this.essentialGroupView;
      if (recyclerView != null) {
         return recyclerView;
      }
      Intrinsics.throwUninitializedPropertyAccessException("essentialGroupView");
      throw null;
   }
   
   /**
    * Same contract as getEssentialGroupView, for the main group list.
    */
   public final RecyclerView getRecyclerView() {
      RecyclerView recyclerView = this.recyclerView;
      if (recyclerView != null) {
         return recyclerView;
      }
      Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
      throw null;
   }
   
   public GroupSetFragment(DialogInterface.OnClickListener listener) {
      this.listener = listener;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // The two-argument inflate attaches the inflated layout to container whenever container is
      // non-null.
      View view = inflater.inflate(R.layout.ch_group_set_fragment,container);
      View essentialView = view.findViewById(R.id.essentialGroupView);
      // Throws a NullPointerException carrying this text if the layout lacks the id, before the
      // cast is attempted.
      Intrinsics.checkNotNullExpressionValue(essentialView, "view.findViewById<Recycl…(R.id.essentialGroupView)");
      this.essentialGroupView = (RecyclerView) essentialView;
      View groupsView = view.findViewById(R.id.recyclerView);
      Intrinsics.checkNotNullExpressionValue(groupsView, "view.findViewById<RecyclerView>(R.id.recyclerView)");
      this.recyclerView = (RecyclerView) groupsView;
      View selAllView = view.findViewById(R.id.selAllBtn);
      Intrinsics.checkNotNullExpressionValue(selAllView, "view.findViewById<Button>(R.id.selAllBtn)");
      this.selAllButton = (Button) selAllView;
      View unselAllView = view.findViewById(R.id.unSelAllBtn);
      Intrinsics.checkNotNullExpressionValue(unselAllView, "view.findViewById<Button>(R.id.unSelAllBtn)");
      this.unselAllButton = (Button) unselAllView;
      View submitView = view.findViewById(R.id.submitBtn);
      Intrinsics.checkNotNullExpressionValue(submitView, "view.findViewById<Button>(R.id.submitBtn)");
      this.submitButton = (Button) submitView;
      // Not checked for null, unlike the views above, so it may be null if the layout has no such
      // id.
      this.editModeView = view.findViewById(R.id.editModeView);
      
      // The buttons were assigned just above, so these uninitialized-property checks pass here.
      Button selAllButton = this.selAllButton;
      if (selAllButton == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mSelAllBtn");
         throw null;
      }
      // The mode tells the shared listener class which button was pressed: 0 select all, 1
      // unselect all, 2 submit.
      selAllButton.setOnClickListener(new GroupFilterClickListener(this, 0));
      Button unselAllButton = this.unselAllButton;
      if (unselAllButton == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mUnselAllBtn");
         throw null;
      }
      unselAllButton.setOnClickListener(new GroupFilterClickListener(this, 1));
      Button submitButton = this.submitButton;
      if (submitButton == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mSubmitBtn");
         throw null;
      }
      submitButton.setOnClickListener(new GroupFilterClickListener(this, 2));
      RecyclerView essentialListView = getEssentialGroupView();
      // Removing focus from the essential list, both by D-pad and in touch mode, keeps it from
      // taking focus.
      getEssentialGroupView().setFocusable(false);
      getEssentialGroupView().setFocusableInTouchMode(false);
      // The true flag marks this adapter for essential groups; the main list below gets false.
      // Both adapters receive this fragment.
      essentialListView.setAdapter(new GroupTagAdapter(requireContext(), this, true));
      essentialListView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
      RecyclerView listView = getRecyclerView();
      listView.setAdapter(new GroupTagAdapter(requireContext(), this, false));
      listView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
   
      return view;
   }
}
