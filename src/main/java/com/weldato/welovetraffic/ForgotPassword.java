package com.weldato.welovetraffic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSForgotPassword;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password recovery screen hosted by SplashScreen under the tag "forgot_fragment".
 */
public class ForgotPassword extends Fragment{

	private View view;
	LoadingDialog loading;
	public ForgotPassword(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.forgot_password, container, false);
        
        EditText editText1 = (EditText)view.findViewById(R.id.editText1);
        TextView textView1 = (TextView)view.findViewById(R.id.textView1);
        TextView textView7 = (TextView)view.findViewById(R.id.textView7);
        TextView back = (TextView)view.findViewById(R.id.textViewBack);
        Button button1 = (Button)view.findViewById(R.id.button1);
        
        ((SplashScreen)getActivity()).ApplyFont(editText1);
        ((SplashScreen)getActivity()).ApplyFont(textView1);
        ((SplashScreen)getActivity()).ApplyFont(textView7);
        ((SplashScreen)getActivity()).ApplyFont(back);
        ((SplashScreen)getActivity()).ApplyFont(button1);
        
        button1.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			RecoverPassword();
    		}
    	});
        
        // Login opened this screen on the back stack, so popping it shows login again.
        back.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			getActivity().getSupportFragmentManager().popBackStack();
    		}
    	});
        
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * Shows a non-cancelable loading dialog, then posts the e-mail.
     */
    private void RecoverPassword(){
    	loading = new LoadingDialog();
		loading.setCancelable(false);
		// Not on the back stack, so dismissing it leaves login as the only screen behind this one.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(android.R.id.content,loading).commit();
		EditText editText1 = (EditText)view.findViewById(R.id.editText1);
		
		WSForgotPassword webServiceTask = new WSForgotPassword();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("action", "recover_password"));
		nameValuePairs.add(new BasicNameValuePair("email", editText1.getText().toString().trim()));
		
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
    
    /**
     * The loading dialog is always dismissed first. "validation" "true" means the e-mail is known
     * and the password was sent to it.
     */
    public void GetResponseFromRecover(String response){
    	loading.dismiss();
    	TextView textView7 = (TextView)view.findViewById(R.id.textView7);
    	try {
			JSONObject jObj = new JSONObject(response);
			if(jObj.getString("validation").equalsIgnoreCase("true")){
				textView7.setText(getResources().getString(R.string.password_recovered));
			}else{
				textView7.setText(getResources().getString(R.string.email_doesnt_exists));
			}
		} catch (JSONException e) {
			Log.d("Error: ", e.getMessage());
		}
    	Log.d("WeLoveTrafficLog", "Raspuns: " + response);
    }

}
