/*
 * Shows a dialog whose title and labels depend on isRefuse and flag, and forwards its button
 * clicks to a MultiPickDialogListener. The text views content and content_idea are public so the
 * caller can fill and read them while the dialog is open.
 */
package kankan.wheel.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.spiritxinxian.R;

public class MultiPickDialog extends Dialog implements View.OnClickListener{

	private MultiPickDialogListener pickDialogListener;
	public TextView content;
	private TextView clear,ensure,cancel,select,title;
	private TextView personLabel,opinionLabel;
	private RelativeLayout personRow;
	private Context context;
	TextView titleTextview;
	
	public TextView content_idea;
	
	/**
	 * 2 selects the forwarding texts; any other value, when not refusing, selects the delegation
	 * texts.
	 */
	int flag;
	public MultiPickDialog(Context context, int flag, Boolean isRefuse, MultiPickDialogListener pickDialogListener) {
		super(context, R.style.blend_theme_dialog1);
		this.context=context;
		this.flag=flag;
		this.pickDialogListener=pickDialogListener;
		this.isRefuse=isRefuse;
	}
	private Boolean isRefuse;
	ImageView cha;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout=(LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.multiblend_dialog_preview_layout, null);
		content=(TextView) layout.findViewById(R.id.content);
		clear=(TextView) layout.findViewById(R.id.clear);
		ensure=(TextView) layout.findViewById(R.id.ensure);
		cancel=(TextView) layout.findViewById(R.id.cancel);
		select=(TextView) layout.findViewById(R.id.select);
		cha = (ImageView) layout.findViewById(R.id.cha);


		title=(TextView) layout.findViewById(R.id.title);
		personRow=(RelativeLayout) layout.findViewById(R.id.rl11);
		personLabel=(TextView) layout.findViewById(R.id.textView);
		opinionLabel=(TextView) layout.findViewById(R.id.textView1);
		content_idea=(TextView) layout.findViewById(R.id.content_idea);
		// isRefuse takes precedence over flag; it is unboxed here, so it must not be null.
		if(isRefuse)
		{
			title.setText("请填写拒签理由");
			opinionLabel.setText("拒签理由");
			// In refusal mode personRow is hidden, so only the reason row remains.
			personRow.setVisibility(View.GONE);
		}
		else {
			if(flag==2)
			{
				title.setText("请选择转发人员");
				personLabel.setText("转发人员");
				opinionLabel.setText("转发意见");
			}
			else
			{
				title.setText("委托人会议通知");
				personLabel.setText("被委托人");
				opinionLabel.setText("委托意见");
			}

		}

		clear.setOnClickListener(this);
		select.setOnClickListener(this);
		ensure.setOnClickListener(this);
		cancel.setOnClickListener(this);
		cha.setOnClickListener(this);

		setContentView(layout);
	}
	@Override
	public void onClick(View v) {
		// cha and cancel close without calling the listener; select calls onSelect and leaves the
		// dialog open.
		switch(v.getId()){
		case R.id.cha:
			this.dismiss();
            break;
		case R.id.select:
			pickDialogListener.onSelect();
			break;
		case R.id.clear:
			// The text is emptied before onClear runs, so the listener already sees an empty
			// content.
			content.setText("");
			pickDialogListener.onClear();
			break;
		case R.id.ensure:
			// onFinish runs before dismiss, so the listener can still read content and
			// content_idea while the dialog is showing.
			pickDialogListener.onFinish();
			this.dismiss();
			break;
		case R.id.cancel:
			this.dismiss();
			break;
		default:
			break;
		}
	}
}
