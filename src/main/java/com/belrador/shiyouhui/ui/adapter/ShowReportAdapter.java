/*
 * Builds each row of a report table as a horizontal LinearLayout of text cells, one per list
 * element. getView picks one of six row layouts from flag, type and org_type: activity rows are
 * built inline, and the other five are built by the show* helpers. Within a layout, each index of
 * choices switches one column on or off. Cells are appended in index order, so the enabled columns
 * line up from left to right. Every layout ends with a start-date cell and an end-date cell.
 * Before the list view asks for rows, the caller must set choices and the mode fields and fill the
 * list with the bean type that the layout casts to.
 */
package com.belrador.shiyouhui.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.bean.ActReportInfo;
import com.belrador.shiyouhui.bean.EvaReportInfo;
import com.belrador.shiyouhui.bean.OrgPersonReportInfo;
import com.belrador.shiyouhui.bean.ReportPregroupInfo;
import com.belrador.shiyouhui.bean.SavedReportInfo;

import java.util.List;

/**
 * The column switches and mode values are mutable fields read on every getView call. Rows bound
 * after a change use the new values, while rows already on screen keep their old cells until they
 * are bound again.
 */
public class ShowReportAdapter extends ListViewBaseAdapter {
	/**
	 * Must have at least as many entries as the highest index the active layout reads: 14 for
	 * activity rows, 17 for showSum, 13 for showPer, 9 for showOrgPre, 7 for showOrgEva and 19 for
	 * showOrgPerson. Every index is tested whether it is true or false, so a shorter array throws
	 * ArrayIndexOutOfBoundsException and a null one throws NullPointerException.
	 */
	private boolean[] choices;// 行的创建依据，由选择框决定
	/**
	 * Value 2 selects activity rows and value 3 passes the choice to org_type. Any other value
	 * falls through to the choice made by type.
	 */
	private int flag;
	/**
	 * Value 7 selects activity rows whatever flag holds. When flag is neither 2 nor 3, values 5,
	 * 4, 3 and 2 pick showOrgPerson, showOrgEva, showOrgPre and showPer, and every other value,
	 * including 0 and 1, picks showSum.
	 */
	private int type;
	/**
	 * Read only when flag is 3 and type is not 7. Values 1 to 5 map to showSum, showPer,
	 * showOrgPre, showOrgEva and showOrgPerson in that order, and any other value adds no cells.
	 */
	private int org_type;

	public int getOrg_type() {
		return org_type;
	}

	public void setOrg_type(int org_type) {
		this.org_type = org_type;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public boolean[] getChoices() {
		return choices;
	}

	/**
	 * Keeps the caller's array rather than a copy, so later edits the caller makes to it change
	 * which cells are built for rows bound afterwards.
	 */
	public void setChoices(boolean[] choices) {
		this.choices = choices;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Each element of list must be the bean type that the active layout casts to, for example
	 * ActReportInfo.ActivityReports for activity rows, or getView throws ClassCastException.
	 */
	public ShowReportAdapter(List list, Context context) {
		super(list, context);
	}

	/**
	 * Returns convertView with its cells rebuilt for the element at position. The cast to
	 * LinearLayout requires the root of report_item to be a LinearLayout. Example: flag 3 with
	 * type 7 still renders an activity row, because the first test below matches before flag 3 is
	 * ever checked.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated from report_item. A recycled row first has all cells of its
		// previous element removed, because every layout below only appends and would otherwise
		// stack its new cells after the old ones.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.report_item, null);
		} else {
			((LinearLayout) convertView).removeAllViews();
		}
		// Activity rows are built when flag is 2 or type is 7, regardless of org_type.
		if (flag == 2 || type == 7) {
			ActReportInfo.ActivityReports item = (ActReportInfo.ActivityReports) list
					.get(position);
			// Each cell inflates its own report_text_item, whose root must be a FrameLayout
			// holding the TextView as child 0. A new cell view is created on every bind and never
			// reused.
			if (choices[0]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.activity_title);
				((LinearLayout) convertView).addView(v);
			}
			// The optional cells follow a fixed order of choices indexes, so turning one off moves
			// every later enabled cell one column to the left.
			if (choices[1]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.activity_organizer);
				((LinearLayout) convertView).addView(v);
			}
			if (choices[2]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.display_name);
				((LinearLayout) convertView).addView(v);
			}
			if (choices[3]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.org_name);
				((LinearLayout) convertView).addView(v);
			}
			if (choices[4]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				// Names are joined without separators, and each level is tested only when the
				// level above it was kept. Province "P", city "不限", town "T" gives "P", and
				// province "P", city "C", town "不限" gives "PC". A null name does not equal "不限",
				// so StringBuffer appends it as the text "null".
				StringBuffer buffer = new StringBuffer();
				// 省份为"不限"时该列留空
				if (!"不限".equals(item.location_province)) {
					buffer.append(item.location_province);
					if (!"不限".equals(item.location_city)) {
						buffer.append(item.location_city);
						if (!"不限".equals(item.location_town))
							buffer.append(item.location_town);
					}
					// The location cell is added after this branch, so a row whose province is
					// "不限" keeps an empty cell under the location header.
				}
				tv.setText(buffer.toString());
				((LinearLayout) convertView).addView(v);
			}
			if (choices[5]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				// Joining with "" produces a String. For an int field this keeps the call off
				// setText(int), which reads its argument as a string resource id.
				tv.setText(item.count_coordinary + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[6]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.count_second_preparation + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[7]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.count_explain_lesson + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[8]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				// The point fields under choices[8] to choices[13] are shown with their plain
				// string conversion, with no formatting or rounding applied here.
				tv.setText(item.coordinary_point + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[9]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.explain_point + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[10]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.listen_point + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[11]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.evaluate_point + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[12]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.other_point + "");
				((LinearLayout) convertView).addView(v);
			}
			if (choices[13]) {
				FrameLayout v = (FrameLayout) View.inflate(mContext,
						R.layout.report_text_item, null);
				TextView tv = (TextView) v.getChildAt(0);
				tv.setText(item.sumPoint + "");
				((LinearLayout) convertView).addView(v);
			}
			// The start and end date cells are appended after the optional cells whatever choices
			// holds, so they are always the last two columns of an activity row, which has between
			// 2 and 16 cells.
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// split("T")[0] keeps the text before the first "T", so "abcTdef" shows "abc". A value
			// with no "T" is shown whole, and a null value throws NullPointerException.
			tv.setText(item.create_time_start.split("T")[0]);
			((LinearLayout) convertView).addView(v);

			// v and tv are reused for the second cell, because the first cell is already attached
			// to the row.
			v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			tv = (TextView) v.getChildAt(0);
			tv.setText(item.create_time_end.split("T")[0]);
			((LinearLayout) convertView).addView(v);
			// Returning here stops the branches below from appending a second set of cells to the
			// same row.
			return convertView;
		}
		// Reached only when flag is not 2 and type is not 7.
		if (flag == 3) {
			switch (org_type) {
			case 1:
				showSum(position, convertView);
				break;
			case 2:
				showPer(position, convertView);
				break;
			case 3:
				showOrgPre(position, convertView);
				break;
			case 4:
				showOrgEva(position, convertView);
				break;
			case 5:
				showOrgPerson(position, convertView);
				break;

			// An org_type outside 1 to 5 adds no cells. A recycled row is left empty, and a fresh
			// row stays as report_item was inflated.
			default:
				break;
			}
			// Returning here stops the type-based choice below from appending a second layout.
			return convertView;
		}

		// Fallback when flag is neither 2 nor 3. Type 7 was handled above, and any value other
		// than 2 to 5 gets showSum.
		if (type == 5)
			showOrgPerson(position, convertView);
		else if (type == 4) {
			showOrgEva(position, convertView);
		} else if (type == 3) {
			showOrgPre(position, convertView);
		} else if (type == 2) {
			showPer(position, convertView);
		} else {
			showSum(position, convertView);
		}
		return convertView;
	}

	/**
	 * Fills an organisation summary row from a SavedReportInfo.OrgReports: up to 17 optional cells
	 * keyed by choices[0] to choices[16], then the two date cells. showPer reads the same bean
	 * type but shows a shorter set of fields under different indexes, so choices must be sized and
	 * ordered for whichever of the two runs.
	 */
	private void showSum(int position, View convertView) {
		SavedReportInfo.OrgReports item = (SavedReportInfo.OrgReports) list.get(position);
		if (choices[0]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.org_name);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[1]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// With province "P", city "C" and town "T" the cell reads "PCT", and with province
			// "不限" it is empty whatever city and town hold.
			StringBuffer buffer = new StringBuffer();
			// Same location rule as the activity row. The cell is left empty when the province is
			// "不限" and cut off at the first "不限" below it.
			if (!"不限".equals(item.location_province)) {
				buffer.append(item.location_province);
				if (!"不限".equals(item.location_city)) {
					buffer.append(item.location_city);
					if (!"不限".equals(item.location_town))
						buffer.append(item.location_town);
				}
			}
			tv.setText(buffer.toString());
			((LinearLayout) convertView).addView(v);
		}
		if (choices[2]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// grade and subject are passed to setText directly, without the "+ \"\"" conversion
			// used for the count cells.
			tv.setText(item.grade);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[3]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.subject);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[4]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_member + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[5]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_finished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[6]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_unfinished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[7]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_second_preparation + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[8]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// The percentage is shown exactly as the field's string form. No percent sign or
			// rounding is added here.
			tv.setText(item.percentage_coordinary_finished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[9]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_explain_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[10]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluate_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[11]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_shared_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[12]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_listened_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[13]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// choices[13] exists only in this layout. showPer omits the listened-person count, so
			// its indexes run out three columns sooner after the location.
			tv.setText(item.count_listened_person + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[14]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_resource + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[15]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_online + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[16]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_login + "");
			((LinearLayout) convertView).addView(v);
		}
		// Date cells follow the optional ones unconditionally, so a row from showSum has between 2
		// and 19 cells.
		FrameLayout v = (FrameLayout) View.inflate(mContext,
				R.layout.report_text_item, null);
		TextView tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_start.split("T")[0]);
		((LinearLayout) convertView).addView(v);

		v = (FrameLayout) View
				.inflate(mContext, R.layout.report_text_item, null);
		tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_end.split("T")[0]);
		((LinearLayout) convertView).addView(v);
	}

	/**
	 * Fills a row from the same OrgReports bean as showSum, but with 13 optional columns. It drops
	 * grade, subject, percentage_coordinary_finished and count_listened_person, so every field
	 * after the location sits at a lower choices index than in showSum; for example, count_login
	 * is choices[12] here and choices[16] there.
	 */
	private void showPer(int position, View convertView) {
		SavedReportInfo.OrgReports item = (SavedReportInfo.OrgReports) list.get(position);
		if (choices[0]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.org_name);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[1]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			StringBuffer buffer = new StringBuffer();
			// Same location rule. The cell is left empty when the province is "不限", so later
			// cells keep their columns.
			if (!"不限".equals(item.location_province)) {
				buffer.append(item.location_province);
				if (!"不限".equals(item.location_city)) {
					buffer.append(item.location_city);
					if (!"不限".equals(item.location_town))
						buffer.append(item.location_town);
				}
			}
			tv.setText(buffer.toString());
			((LinearLayout) convertView).addView(v);
		}

		// In this layout choices[2] is count_member, not grade as in showSum.
		if (choices[2]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_member + "");
			((LinearLayout) convertView).addView(v);
		}

		if (choices[3]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_finished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[4]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_unfinished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[5]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_second_preparation + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[6]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_explain_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[7]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluate_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[8]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_shared_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[9]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_listened_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[10]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// count_resource moves to choices[10] here, from choices[14] in showSum.
			tv.setText(item.count_resource + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[11]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_online + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[12]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_login + "");
			((LinearLayout) convertView).addView(v);
		}
		// The two date cells close the row, which has between 2 and 15 cells in this layout.
		FrameLayout v = (FrameLayout) View.inflate(mContext,
				R.layout.report_text_item, null);
		TextView tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_start.split("T")[0]);
		((LinearLayout) convertView).addView(v);

		v = (FrameLayout) View
				.inflate(mContext, R.layout.report_text_item, null);
		tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_end.split("T")[0]);
		((LinearLayout) convertView).addView(v);
	}

	/**
	 * Fills a row from a ReportPregroupInfo.CoordinaryReports with 9 optional columns, then the
	 * two dates. The first cell holds both the name and the number, so the location falls at
	 * choices[2] rather than choices[1] as in showSum and showPer.
	 */
	private void showOrgPre(int position, View convertView) {
		ReportPregroupInfo.CoordinaryReports item = (ReportPregroupInfo.CoordinaryReports) list.get(position);
		if (choices[0]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// The "\n" puts the number on its own line inside the same cell instead of giving it a
			// separate column.
			tv.setText(item.coordinary_name + "\n" + item.coordinary_no);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[1]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// Appending "" makes a null org_name appear as the text "null" instead of reaching
			// setText as null.
			tv.setText(item.org_name + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[2]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			StringBuffer buffer = new StringBuffer();
			// Same location rule. Province "不限" leaves the cell empty, and a "不限" city hides the town.
			if (!"不限".equals(item.location_province)) {
				buffer.append(item.location_province);
				if (!"不限".equals(item.location_city)) {
					buffer.append(item.location_city);
					if (!"不限".equals(item.location_town))
						buffer.append(item.location_town);
				}
			}
			tv.setText(buffer.toString());
			((LinearLayout) convertView).addView(v);
		}
		if (choices[3]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// first_reviewer goes through the same "+ \"\"" conversion, so a null value shows as
			// "null".
			tv.setText(item.first_reviewer + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[4]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_member + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[5]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_preparation_created + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[6]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_finished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[7]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_second_preparation + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[8]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_explain_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		// The dates are appended after at most nine optional cells, giving between 2 and 11 cells
		// per row.
		FrameLayout v = (FrameLayout) View.inflate(mContext,
				R.layout.report_text_item, null);
		TextView tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_start.split("T")[0]);
		((LinearLayout) convertView).addView(v);

		v = (FrameLayout) View
				.inflate(mContext, R.layout.report_text_item, null);
		tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_end.split("T")[0]);
		((LinearLayout) convertView).addView(v);
	}

	/**
	 * Fills a row from an EvaReportInfo.EvaluateReports. The name and number are stacked in the
	 * first cell, then up to six more optional cells follow under choices[1] to choices[6], then
	 * the two dates, for at most 9 cells.
	 */
	private void showOrgEva(int position, View convertView) {
		EvaReportInfo.EvaluateReports item = (EvaReportInfo.EvaluateReports) list.get(position);
		if (choices[0]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// Works like the first cell of showOrgPre: two values on two lines within one cell.
			tv.setText(item.evaluate_name + "\n" + item.evaluate_no);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[1]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.org_name + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[2]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			StringBuffer buffer = new StringBuffer();
			// Same location rule. Province "不限" leaves the cell empty, and a "不限" city hides the town.
			if (!"不限".equals(item.location_province)) {
				buffer.append(item.location_province);
				if (!"不限".equals(item.location_city)) {
					buffer.append(item.location_city);
					if (!"不限".equals(item.location_town))
						buffer.append(item.location_town);
				}
			}
			tv.setText(buffer.toString());
			((LinearLayout) convertView).addView(v);
		}
		if (choices[3]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_member + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[4]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluate_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[5]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluated_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[6]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// Shown with the field's default string conversion. If it is a double, Java prints 2.5
			// as "2.5" and 3 as "3.0", and no formatting is applied here.
			tv.setText(item.avg_evaluated_lesson + "");
			((LinearLayout) convertView).addView(v);
		}

		// As in every other layout, the two date cells follow regardless of choices.
		FrameLayout v = (FrameLayout) View.inflate(mContext,
				R.layout.report_text_item, null);
		TextView tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_start.split("T")[0]);
		((LinearLayout) convertView).addView(v);

		v = (FrameLayout) View
				.inflate(mContext, R.layout.report_text_item, null);
		tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_end.split("T")[0]);
		((LinearLayout) convertView).addView(v);
	}

	/**
	 * Fills a per-person row from OrgPersonReportInfo.PersonReports, the widest layout, with 19
	 * optional cells under choices[0] to choices[18] plus the two dates, 21 cells at most. It has
	 * no location cell, so no column in this layout depends on the "不限" rule.
	 */
	private void showOrgPerson(int position, View convertView) {
		OrgPersonReportInfo.PersonReports item = (OrgPersonReportInfo.PersonReports) list.get(position);
		if (choices[0]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// display_name and org_name go to setText unchanged, so unlike the "+ \"\"" cells, a
			// null value here is passed to setText as null.
			tv.setText(item.display_name);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[1]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.org_name);
			((LinearLayout) convertView).addView(v);
		}
		if (choices[2]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_preparation_finished + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[3]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_preparation_created + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[4]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// count_coordinary_preparation at choices[4] and count_coordinary at choices[11] are
			// separate fields; both are read from the bean.
			tv.setText(item.count_coordinary_preparation + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[5]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_second_preparation + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[6]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_explain_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[7]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_shared_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[8]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_listened_lesson + "");
			((LinearLayout) convertView).addView(v);
		}

		if (choices[9]) {
			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluate_create + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[10]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_evaluated_lesson + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[11]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[12]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			// The accepted and unaccepted counts sit at adjacent indexes 12 and 13, so enabling
			// only one of them leaves no gap, and the next enabled cell takes its place.
			tv.setText(item.count_coordinary_accepted + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[13]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_coordinary_unaccepted + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[14]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_resource_upload + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[15]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_resource_download + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[16]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_recommend + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[17]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_online + "");
			((LinearLayout) convertView).addView(v);
		}
		if (choices[18]) {

			FrameLayout v = (FrameLayout) View.inflate(mContext,
					R.layout.report_text_item, null);
			TextView tv = (TextView) v.getChildAt(0);
			tv.setText(item.count_login + "");
			((LinearLayout) convertView).addView(v);
		}
		// The start date follows the last enabled optional cell. With choices all false, the row
		// holds only the two date cells.
		FrameLayout v = (FrameLayout) View.inflate(mContext,
				R.layout.report_text_item, null);
		TextView tv = (TextView) v.getChildAt(0);
		tv.setText(item.create_time_start.split("T")[0]);
		((LinearLayout) convertView).addView(v);

		v = (FrameLayout) View
				.inflate(mContext, R.layout.report_text_item, null);
		tv = (TextView) v.getChildAt(0);
		// The end-date cell is appended last, so it is always the final child of the row in this
		// layout.
		tv.setText(item.create_time_end.split("T")[0]);
		((LinearLayout) convertView).addView(v);
	}
}
