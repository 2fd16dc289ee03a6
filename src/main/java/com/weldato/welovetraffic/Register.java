/*
 * Runs the registration screen. It adds a license plate field to the shared ProfileForm, checks
 * the whole form, and posts it with the pictures as a multipart "register" request through
 * WSRegister. GetRegistrationResponse handles the reply: on success it stores the returned user
 * locally and moves to Register2, and on failure it shows the server's message. Picture requests
 * are passed to ProfileForm, and every activity result is forwarded to it. MakeRegister creates
 * the loading dialog that GetRegistrationResponse dismisses, so a response is expected only after
 * a send.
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
import android.widget.Switch;
import android.widget.TextView;

import com.weldato.welovetraffic.database.UserDataSource;
import com.weldato.welovetraffic.dialogs.LoadingDialog;
import com.weldato.welovetraffic.websevices.WSRegister;


import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration screen hosted by SplashScreen under the tag "register_fragment"; SplashScreen
 * forwards the ChooseProfilePicture clicks here by that tag.
 */
public class Register extends Fragment{

	/**
	 * The view is set in onCreateView, and CheckForm, MakeRegister and GetRegistrationResponse all
	 * look up fields in it.
	 */
	private View view;
	/**
	 * Set in MakeRegister just before sending; GetRegistrationResponse calls dismiss on it.
	 */
	LoadingDialog loading;
	
	/**
	 * The form keeps the chosen picture paths for as long as this fragment instance lives.
	 */
	private ProfileForm profileForm = new ProfileForm(this);
	
	/**
	 * The FragmentManager needs an empty public constructor to recreate the fragment.
	 */
	public Register(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.register, container, false);
        
        EditText editText1 = (EditText)view.findViewById(R.id.editText1);
        EditText editText2 = (EditText)view.findViewById(R.id.editText2);
        EditText editText3 = (EditText)view.findViewById(R.id.editText3);
        EditText editText4 = (EditText)view.findViewById(R.id.editText4);
        EditText editText5 = (EditText)view.findViewById(R.id.editText5);
        EditText age = (EditText)view.findViewById(R.id.age);
        Switch gender = (Switch)view.findViewById(R.id.switch1);
        
        TextView textView1 = (TextView)view.findViewById(R.id.textView1);
        TextView textView7 = (TextView)view.findViewById(R.id.textView7);
        TextView back = (TextView)view.findViewById(R.id.textViewBack);
        Button register = (Button)view.findViewById(R.id.buttonRegister);
        
        ((SplashScreen)getActivity()).ApplyFont(editText1);
        ((SplashScreen)getActivity()).ApplyFont(editText2);
        ((SplashScreen)getActivity()).ApplyFont(editText3);
        ((SplashScreen)getActivity()).ApplyFont(editText4);
        ((SplashScreen)getActivity()).ApplyFont(editText5);
        ((SplashScreen)getActivity()).ApplyFont(age);
        ((SplashScreen)getActivity()).ApplyFont(gender);
        ((SplashScreen)getActivity()).ApplyFont(textView1);
        ((SplashScreen)getActivity()).ApplyFont(textView7);
        ((SplashScreen)getActivity()).ApplyFont(back);
        ((SplashScreen)getActivity()).ApplyFont(register);
        
        // This must follow the inflate, since SetUp looks up the spinner and image views in this
        // view.
        profileForm.SetUp(view);
        
        register.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			MakeRegister();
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
    
    public void onTakePhotoClick(int what_picture) {
    	// These entry points receive the slot the dialog was opened for, 1 to 3.
    	profileForm.onTakePhotoClick(what_picture);
    }
    
    public void onChooseFromGalleryClick(int what_picture) {
    	profileForm.onChooseFromGalleryClick(what_picture);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result is forwarded, and ProfileForm acts only on its own request codes.
    	profileForm.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns the message id of the first check that fails, or 0 when the form can be sent.
     */
    private int CheckForm() {
    	// The checks run in a fixed order: plate, then the shared fields with the password
    	// required, then the avatar. With both the plate and the email empty, only the plate
    	// message shows.
    	EditText editText1 = (EditText)view.findViewById(R.id.editText1);
    	if (editText1.getText().toString().trim().length() == 0)
    		return R.string.please_fill_license_plate_number;
    	int error = profileForm.CheckForm(true);
    	if (error != 0)
    		return error;
    	// Only picture 1 is required; pictures 2 and 3 may be left out.
    	if (profileForm.pictures[0] == null)
    		return R.string.please_choose_avatar;
    	return 0;
    }
    
    /**
     * Runs the checks first: a failed one shows its message under the form and nothing is sent.
     * Otherwise shows the loading dialog and posts the form and the chosen pictures as multipart.
     */
    private void MakeRegister(){
    	TextView textView7 = (TextView)view.findViewById(R.id.textView7);
    	int error = CheckForm();
    	if (error != 0) {
    		textView7.setText(getResources().getString(error));
    		return;
    	}
    	// This clears any message left by an earlier failed attempt.
    	textView7.setText("");
    	
    	EditText editText1 = (EditText)view.findViewById(R.id.editText1);
    	
    	loading = new LoadingDialog();
		// Back cannot dismiss it while the request is running.
		loading.setCancelable(false);
		// Not on the back stack, so dismissing it leaves login as the only screen behind this one.
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.add(android.R.id.content,loading).commit();
		
		// Text parts are UTF-8, so names with diacritics reach the server as typed.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		// The null boundary lets the library make one, and the charset applies to the part
		// headers.
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Consts.UTF_8);
		entity.addPart("action", new StringBody("register", text));
		// The plate is trimmed here as it was in CheckForm.
		entity.addPart("license_number", new StringBody(editText1.getText().toString().trim(), text));
		profileForm.AddFormParts(entity, text);
		// The device id comes from SplashScreen.getRegistrationId and is sent with the form.
		entity.addPart("device_id", new StringBody(((SplashScreen)getActivity()).getRegistrationId(getActivity()), text));
		// CheckForm made sure the avatar (picture) is chosen.
		profileForm.AddPictureParts(entity);
		
		WSRegister webServiceTask = new WSRegister();
		// execute is given the url resource, this fragment and the finished entity.
		webServiceTask.execute(getResources().getString(R.string.url), this, entity);
    }
    
    /**
     * The loading dialog is always dismissed first. When "validation" is "false", the server's
     * message is shown under the form; otherwise the user is stored and the package choice follows.
     */
    public void GetRegistrationResponse(String response){
    	// A JSONException below is only logged, so without this step a bad reply would leave the
    	// dialog up for good.
    	loading.dismiss();
    	TextView textView7 = (TextView)view.findViewById(R.id.textView7);
    	try {
			JSONObject jObj = new JSONObject(response);
			// The comparison ignores case, so "False" also fails. Any other value, "true"
			// included, takes the success path, and a missing key throws and shows nothing.
			if(jObj.getString("validation").equalsIgnoreCase("false")){
				textView7.setText(jObj.getString("message"));
			}else{
				// "user" is read as a string and parsed again, as Login does.
				JSONObject jObjUser = new JSONObject(jObj.getString("user"));
				UserDataSource datasource = new UserDataSource(getActivity());
				
				datasource.open();
				// Every value is read with getString, so a missing key throws before createUser
				// runs and nothing is stored or shown. The empty string fills the ninth argument.
				datasource.createUser(jObjUser.getString("id"), jObjUser.getString("license_number"), jObjUser.getString("display_name"), 
						jObjUser.getString("email"), 
						jObjUser.getString("gender"),
						jObjUser.getString("picture"), jObjUser.getString("account_type"), 
						jObjUser.getString("device_id"), "", jObjUser.getString("visible"),
						jObjUser.getString("car"), jObjUser.getString("age"),
						jObjUser.getString("picture2"), jObjUser.getString("picture3"),
						jObjUser.getString("chats"), jObjUser.getString("share"));
				datasource.close();
				
				Register2 register2 = new Register2();
				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// The screen is replaced and the change goes on the back stack, so back from
				// Register2 returns to this form.
				transaction.replace(android.R.id.content, register2, "select_package_fragment").
				addToBackStack(null).commit();
			}
		} catch (JSONException e) {
			Log.d("Error: ", e.getMessage());
		}
    	// The raw reply is logged after both outcomes, including after a parse error.
    	Log.d("WeLoveTrafficLog", "Raspuns: " + response);
    }

}
