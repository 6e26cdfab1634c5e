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
   
   public DialogInterface.OnClickListener listener;
   
   public RecyclerView essentialGroupView;
   
   public RecyclerView recyclerView;
   
   public Button selAllButton;
   
   public Button unselAllButton;
   
   public Button submitButton;
   
   public View editModeView;
   
   public final RecyclerView getEssentialGroupView() {
      RecyclerView recyclerView = this.essentialGroupView;
      if (recyclerView != null) {
         return recyclerView;
      }
      Intrinsics.throwUninitializedPropertyAccessException("essentialGroupView");
      throw null;
   }
   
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
      View view = inflater.inflate(R.layout.ch_group_set_fragment,container);
      View findViewById = view.findViewById(R.id.essentialGroupView);
      Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById<Recycl…(R.id.essentialGroupView)");
      this.essentialGroupView = (RecyclerView) findViewById;
      View findViewById2 = view.findViewById(R.id.recyclerView);
      Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<RecyclerView>(R.id.recyclerView)");
      this.recyclerView = (RecyclerView) findViewById2;
      View findViewById3 = view.findViewById(R.id.selAllBtn);
      Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById<Button>(R.id.selAllBtn)");
      this.selAllButton = (Button) findViewById3;
      View findViewById4 = view.findViewById(R.id.unSelAllBtn);
      Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById<Button>(R.id.unSelAllBtn)");
      this.unselAllButton = (Button) findViewById4;
      View findViewById5 = view.findViewById(R.id.submitBtn);
      Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById<Button>(R.id.submitBtn)");
      this.submitButton = (Button) findViewById5;
      this.editModeView = view.findViewById(R.id.editModeView);
      
      Button button = this.selAllButton;
      if (button == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mSelAllBtn");
         throw null;
      }
      button.setOnClickListener(new GroupFilterClickListener(this, 0));
      Button button2 = this.unselAllButton;
      if (button2 == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mUnselAllBtn");
         throw null;
      }
      button2.setOnClickListener(new GroupFilterClickListener(this, 1));
      Button button3 = this.submitButton;
      if (button3 == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mSubmitBtn");
         throw null;
      }
      button3.setOnClickListener(new GroupFilterClickListener(this, 2));
      RecyclerView eListView = getEssentialGroupView();
      getEssentialGroupView().setFocusable(false);
      getEssentialGroupView().setFocusableInTouchMode(false);
      eListView.setAdapter(new GroupTagAdapter(requireContext(), this, true));
      eListView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
      RecyclerView listView = getRecyclerView();
      listView.setAdapter(new GroupTagAdapter(requireContext(), this, false));
      listView.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
   
      return view;
   }
}
