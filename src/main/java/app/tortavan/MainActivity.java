package app.tortavan;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registra el plugin ANTES de inicializar el bridge
    registerPlugin(RecorderPlugin.class);
    // The bridge is built here and only loads plugins registered before this call.
    super.onCreate(savedInstanceState);
  }
}
