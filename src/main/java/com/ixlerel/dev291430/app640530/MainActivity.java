/*
 * setContentView pairs two resource arrays, section titles and class names, by index in
 * SectionAdapter. A tap hands the row's class name to openSection, which runs the store link's
 * intent for that one class, or else starts the activity of that simple name in the app's package.
 */
package com.ixlerel.dev291430.app640530;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Home screen: a grid of the app's sections. A tap opens the section's screen, or runs its link.
 */
public class MainActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_main);
		RecyclerView grid = (RecyclerView) findViewById(R.id.sections);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.main_grid_columns)));
		grid.setAdapter(new SectionAdapter(getResources().getStringArray(R.array.main_section_titles),
				getResources().getStringArray(R.array.main_section_classes)));
	}

	/** Opens the section whose class is named; a store link section runs its intent. */
	void openSection(String className) {
		// Matches by simple name, so the class-names array must hold simple names.
		if (className.equals(Googleplay_1584980504_342e261b84.class.getSimpleName())) {
			new Googleplay_1584980504_342e261b84().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, getPackageName() + "." + className));
		}
	}

	private class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final String[] titles;
		private final String[] classNames;

		/**
		 * Rows pair titles and classNames by index; the count follows titles, so classNames needs
		 * at least as many entries.
		 */
		SectionAdapter(String[] titles, String[] classNames) {
			this.titles = titles;
			this.classNames = classNames;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_section_item, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(titles[position]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at tap time because a bound holder can move.
					// NO_POSITION means the row is gone or not yet laid out, so the tap is
					// ignored.
					int at = holder.getAdapterPosition();
					if (at != RecyclerView.NO_POSITION) {
						openSection(classNames[at]);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return titles.length;
		}
	}
}
