/*
 * A login form fragment hosted by SplashScreen. The login button shows a non-cancellable
 * LoadingDialog and sends the license number, password and the device's registration id through
 * WSLogin, and GetResponseFromLogin handles the reply. On a rejected login the server's message
 * appears in textView7. On success the user is created or marked logged in locally, and Main
 * replaces the host activity. Register and ForgotPassword open over the whole content area with a
 * back-stack entry.
 */
package com.weldato.welovetraffic;

import android.content.Intent;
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

import com.weldato.welovetraffic.database.User;
import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSLogin;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Fragment{

	private View view;
	/**
	 * Created in MakeLogin and dismissed in GetResponseFromLogin, so a response can only be
	 * handled after a login was started.
	 */
	LoadingDialog loading;
	public Login(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.login, container, false);
        
        EditText editText1 = (EditText)view.findViewById(R.id.editText1);
        EditText editText2 = (EditText)view.findViewById(R.id.editText2);
        
        TextView textView1 = (TextView)view.findViewById(R.id.textView1);
        TextView textView2 = (TextView)view.findViewById(R.id.textView2);
        
        Button register = (Button)view.findViewById(R.id.buttonRegister);
        TextView textView7 = (TextView)view.findViewById(R.id.textView7);
        
        TextView ForgotPassword = (TextView)view.findViewById(R.id.textViewForgotPassword);
        
        Button button1 = (Button)view.findViewById(R.id.button1);
        
        ((SplashScreen)getActivity()).ApplyFont(editText1);
        ((SplashScreen)getActivity()).ApplyFont(editText2);
        ((SplashScreen)getActivity()).ApplyFont(textView1);
        ((SplashScreen)getActivity()).ApplyFont(textView2);
        ((SplashScreen)getActivity()).ApplyFont(register);
        ((SplashScreen)getActivity()).ApplyFont(textView7);
        ((SplashScreen)getActivity()).ApplyFont(button1);
        
        register.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			Register register = new Register();
    			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
    					.beginTransaction();
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			// Added to the back stack, so Back returns to this login form.
    			transaction.replace(android.R.id.content,register, "register_fragment").
    			addToBackStack(null).commit();
    		}
    	});
        ForgotPassword.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			ForgotPassword forgotPassword = new ForgotPassword();
    			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
    					.beginTransaction();
    			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			transaction.replace(android.R.id.content,forgotPassword, "forgot_fragment").
    			addToBackStack(null).commit();
    		}
    	});
        button1.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			MakeLogin();
    		}
    	});
        
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    private void MakeLogin(){
    	loading = new LoadingDialog();
		// The user cannot close the dialog while the request runs; only the dismiss in
		// GetResponseFromLogin removes it.
		loading.setCancelable(false);
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(android.R.id.content,loading).addToBackStack(null).commit();
		EditText editText1 = (EditText)view.findViewById(R.id.editText1);
        EditText editText2 = (EditText)view.findViewById(R.id.editText2);
        
        
        WSLogin webServiceTask = new WSLogin();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("action", "login"));
		// The fields are read from the view at press time, so login sends whatever they hold when
		// the button is pressed.
		nameValuePairs.add(new BasicNameValuePair("license_number", editText1.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("password", editText2.getText().toString()));
		nameValuePairs.add(new BasicNameValuePair("device_id", ((SplashScreen)getActivity()).getRegistrationId(getActivity())));
		
		webServiceTask.execute(getResources().getString(R.string.url), this, nameValuePairs);
    }
    
    /**
     * Expects a JSON object with a "validation" field, and any value other than "false" counts as
     * success. For example, {"validation":"false","message":"..."} only shows the message and
     * leaves the user on this form.
     */
    public void GetResponseFromLogin(String response){
    	loading.dismiss();
    	TextView textView7 = (TextView)view.findViewById(R.id.textView7);
    	try {
			JSONObject jObj = new JSONObject(response);
			if(jObj.getString("validation").equalsIgnoreCase("false")){
				textView7.setText(jObj.getString("message"));
			}else{
				// The "user" field is read as a string and parsed again, so it may hold the user
				// either as a nested object or as JSON text.
				JSONObject jObjUser = new JSONObject(jObj.getString("user"));
				UserDataSource datasource = new UserDataSource(getActivity());
			    					
				datasource.open();
	            User current_user = datasource.getUserByUserId(jObjUser.getString("id"));
	            // A user not yet stored is created from the reply's fields with an empty string in
	            // the ninth slot. An existing user only has its logout state set to 0.
	            if(current_user==null){
				datasource.createUser(jObjUser.getString("id"), jObjUser.getString("license_number"), jObjUser.getString("display_name"), 
						jObjUser.getString("email"), 
						jObjUser.getString("gender"),
						jObjUser.getString("picture"), jObjUser.getString("account_type"), 
						jObjUser.getString("device_id"), "", jObjUser.getString("visible"),
						jObjUser.getString("car"), jObjUser.getString("age"),
						 jObjUser.getString("picture2"), jObjUser.getString("picture3"),
					  		   jObjUser.getString("chats"), jObjUser.getString("share"));
	            }else{
	            	datasource.updateLogout(current_user.getId(), 0);
	            }
				datasource.close();
				// The host activity is finished before Main starts, so Back from Main does not
				// return to login.
				getActivity().finish();
				Intent intent = new Intent(getActivity(), Main.class);
				getActivity().startActivity(intent);
				
			}
		} catch (JSONException e) {
			// A malformed reply or missing field is only logged; the loading dialog is already
			// dismissed and no message is shown.
			Log.d("Error: ",e.getMessage());
		}
    	Log.d("WeLoveTrafficLog", "Raspuns: " + response);
    }

}
