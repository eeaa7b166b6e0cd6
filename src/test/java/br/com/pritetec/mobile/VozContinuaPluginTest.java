/*
 * Tests the VozContinua plugin's continuous speech recognition against Robolectric's
 * SpeechRecognizer shadow, with a recognition service registered so a recognizer can be created.
 * Setup listens to the five events estado, parcial, final, nivel and erro and keeps their callback
 * ids, so helpers can read events back by name. passar moves the main looper's clock and then runs
 * the other loopers, so delayed reopenings and the silence watchdog fire at chosen moments. Each
 * time the recognizer starts listening, an estado event "ouvindo" is sent, and aberturas counts
 * these.
 */
package br.com.pritetec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBatteryManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VozContinuaPluginTest {

  private Ponte ponte;
  /**
   * Maps each event name to the callback id of its listener.
   */
  private final Map<String, String> ouvintes = new HashMap<>();
  private AudioManager audio;

  @Before
  public void abrir() throws Exception {
    ponte = new Ponte();
    // The phone's recognition service, which SpeechRecognizer finds through the package manager.
    ComponentName servico = new ComponentName("com.exemplo.voz", "com.exemplo.voz.Servico");
    shadowOf(ponte.atividade.getPackageManager()).addServiceIfNotPresent(servico);
    shadowOf(ponte.atividade.getPackageManager()).addIntentFilterForService(servico,
        new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    audio = (AudioManager) ponte.atividade.getSystemService(Context.AUDIO_SERVICE);
    // Listeners are registered before any call, so no event is missed.
    for (String evento : new String[] {"estado", "parcial", "final", "nivel", "erro"}) {
      ouvintes.put(evento, ponte.ouvir("VozContinua", evento));
    }
  }

  private JSONObject chamar(String metodo, JSONObject opcoes) throws Exception {
    return ponte.chamar("VozContinua", metodo, opcoes);
  }

  private List<JSONObject> eventos(String nome) throws Exception {
    return ponte.eventos(ouvintes.get(nome));
  }

  private List<String> textos(String evento) throws Exception {
    List<String> textos = new ArrayList<>();
    for (JSONObject e : eventos(evento)) textos.add(e.getString("texto"));
    return textos;
  }

  /** The "estado: ouvindo" events: one for each time the recognizer starts listening. */
  private List<JSONObject> aberturas() throws Exception {
    List<JSONObject> ouvindo = new ArrayList<>();
    // Other estado values, such as reabrindo and parado, are left out, so the list counts only
    // openings.
    for (JSONObject e : eventos("estado")) if ("ouvindo".equals(e.optString("estado"))) ouvindo.add(e);
    return ouvindo;
  }

  private ShadowSpeechRecognizer reconhecedor() {
    // This always returns the most recent recognizer. After a reopening it is the new one, not the
    // one returned by iniciar.
    return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  private static Bundle resultado(String texto) {
    Bundle b = new Bundle();
    // Both partial and final results are read from RESULTS_RECOGNITION. Here it holds a single
    // candidate.
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texto)));
    return b;
  }

  private void passar(long ms) throws Exception {
    // idleFor moves the main looper's clock forward and runs delayed tasks that fall due in that
    // window. rodar then handles what they post to the other loopers.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    ponte.rodar();
  }

  private ShadowSpeechRecognizer iniciar(JSONObject opcoes) throws Exception {
    // The microphone is granted first, so iniciar replies without stopping for a permission
    // request.
    shadowOf(ponte.atividade.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(chamar("iniciar", opcoes).getBoolean("success"));
    ponte.rodar();
    return reconhecedor();
  }

  private ShadowSpeechRecognizer iniciar() throws Exception {
    return iniciar(new JSONObject());
  }

  @Test
  public void disponivelDizOQueOCelularOferece() throws Exception {
    // With on-device recognition available, the three recognition flags are true. microfone stays
    // false until RECORD_AUDIO is granted, and it is read again on each call.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    JSONObject d = chamar("disponivel", new JSONObject()).getJSONObject("data");
    assertTrue(d.getBoolean("reconhecimento"));
    assertTrue(d.getBoolean("noAparelho"));
    assertTrue(d.getBoolean("sessaoContinua"));
    assertEquals(35, d.getInt("android"));
    assertFalse(d.getBoolean("microfone"));
    shadowOf(ponte.atividade.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertTrue(chamar("disponivel", new JSONObject()).getJSONObject("data")
        .getBoolean("microfone"));
  }

  @Test
  public void idiomasListaOsDoAparelho() throws Exception {
    JSONObject opcoes = new JSONObject().put("idioma", "pt_br");
    // Without on-device recognition, idiomas answers at once with suportado false.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    assertFalse(chamar("idiomas", opcoes).getJSONObject("data").getBoolean("suportado"));

    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    // With on-device recognition, the reply waits for a support query on a temporary recognizer.
    // rodar gets the query out, so the test can answer it.
    String id = ponte.enviar("VozContinua", "idiomas", opcoes);
    ponte.rodar();
    ShadowSpeechRecognizer temporario = reconhecedor();
    // "pt_br" is asked and "PT-BR" is installed. The expected instalado true shows that the match
    // ignores case and treats "_" and "-" alike.
    temporario.triggerSupportResult(new RecognitionSupport.Builder()
        .setInstalledOnDeviceLanguages(List.of("en-US", "PT-BR"))
        .setPendingOnDeviceLanguages(List.of("es-ES"))
        .setSupportedOnDeviceLanguages(List.of("fr-FR"))
        .setOnlineLanguages(List.of("de-DE")).build());
    JSONObject d = ponte.resposta(id).getJSONObject("data");
    assertTrue(d.getBoolean("suportado"));
    assertEquals(new JSONArray(List.of("en-US", "PT-BR")).toString(),
        d.getJSONArray("instalados").toString());
    assertEquals("es-ES", d.getJSONArray("pendentes").getString(0));
    assertEquals("fr-FR", d.getJSONArray("disponiveis").getString(0));
    assertEquals("de-DE", d.getJSONArray("online").getString(0));
    assertTrue(d.getBoolean("instalado"));
    // The temporary recognizer is destroyed once the support answer arrives.
    assertTrue(temporario.isDestroyed());

    id = ponte.enviar("VozContinua", "idiomas", opcoes);
    ponte.rodar();
    // A support error still gives a successful reply, with suportado false and the error code in
    // erro.
    reconhecedor().triggerSupportError(SpeechRecognizer.ERROR_SERVER);
    d = ponte.resposta(id).getJSONObject("data");
    assertFalse(d.getBoolean("suportado"));
    assertEquals(SpeechRecognizer.ERROR_SERVER, d.getInt("erro"));
  }

  @Test
  public void baixarIdiomaPedeOModelo() throws Exception {
    JSONObject opcoes = new JSONObject().put("idioma", "es-ES");
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    // baixarIdioma is refused without on-device recognition. With it, the model download request
    // carries the requested language.
    assertFalse(chamar("baixarIdioma", opcoes).getBoolean("success"));
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    assertTrue(chamar("baixarIdioma", opcoes).getBoolean("success"));
    assertEquals("es-ES", reconhecedor().getLatestModelDownloadIntent()
        .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
  }

  /** Calls iniciar without the microphone, and answers the permission request that it makes. */
  private JSONObject iniciarRespondendo(int resposta) throws Exception {
    String id = ponte.enviar("VozContinua", "iniciar", new JSONObject());
    ponte.rodar();
    // The call stops at a permission request for RECORD_AUDIO alone.
    ShadowActivity.PermissionsRequest pedido = shadowOf(ponte.atividade).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
        Arrays.asList(pedido.requestedPermissions));
    if (resposta == PackageManager.PERMISSION_GRANTED) {
      // A granted answer is also applied to the application, so the app's permission state matches
      // the answer given.
      shadowOf(ponte.atividade.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }
    // The answer is delivered through the activity, as the system would deliver it.
    ponte.atividade.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
        new int[] {resposta});
    return ponte.resposta(id);
  }

  @Test
  public void iniciarPedeOMicrofone() throws Exception {
    assertFalse(iniciarRespondendo(PackageManager.PERMISSION_DENIED).getBoolean("success"));
    ponte = new Ponte(); // an activity takes one permission request at a time
    assertTrue(iniciarRespondendo(PackageManager.PERMISSION_GRANTED).getBoolean("success"));
    assertNotNull(reconhecedor().getLastRecognizerIntent());
  }

  @Test
  public void ditadoEnviaParciaisFinaisENiveis() throws Exception {
    // The options give the language and the bias phrases that the recognizer intent must carry.
    ShadowSpeechRecognizer fala = iniciar(new JSONObject().put("idioma", "pt-BR")
        .put("dicas", new JSONArray(List.of("PriteTec", "orçamento"))));
    assertEquals(1, aberturas().size());
    Intent pedido = fala.getLastRecognizerIntent();
    assertEquals("pt-BR", pedido.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(pedido.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
    // EXTRA_SEGMENTED_SESSION holds, as its value, the name of the extra that bounds the session,
    // here the minimum-length one.
    assertEquals(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
        pedido.getStringExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
    assertEquals(List.of("PriteTec", "orçamento"),
        pedido.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
    // While listening, the music, notification and system streams are muted and the screen is kept
    // on.
    assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    assertTrue(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    assertTrue((ponte.atividade.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // A repeated partial "bom" is sent only once, so the expected parcial list is "bom", "bom
    // dia".
    fala.triggerOnPartialResults(resultado("bom"));
    fala.triggerOnPartialResults(resultado("bom"));
    fala.triggerOnPartialResults(resultado("bom dia"));
    // A segment result is sent as a final event.
    fala.triggerOnSegmentResults(resultado("bom dia a todos"));
    passar(200);
    fala.triggerOnRmsChanged(6.5f);
    assertEquals(List.of("bom", "bom dia"), textos("parcial"));
    assertEquals(List.of("bom dia a todos"), textos("final"));
    // The first nivel event carries the RMS value as db.
    assertEquals(6.5, eventos("nivel").get(0).getDouble("db"), 0.001);

    // dicas only stores the new bias phrases. They take effect when the segmented session ends and
    // the recognizer reopens, so the second opening carries "pedido".
    assertTrue(chamar("dicas", new JSONObject().put("dicas", new JSONArray(List.of("pedido"))))
        .getBoolean("success"));
    fala.triggerOnEndOfSegmentedSession();
    ponte.rodar();
    assertEquals(2, aberturas().size());
    assertEquals(List.of("pedido"), reconhecedor().getLastRecognizerIntent()
        .getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS));
  }

  @Test
  public void silencioReabreSemAvisarEErroDeRedeEsperaAPausa() throws Exception {
    ShadowSpeechRecognizer fala = iniciar();
    // NO_MATCH reopens the recognizer within 50 ms and sends no erro event.
    fala.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    passar(50);
    assertEquals(2, aberturas().size());
    assertTrue(eventos("erro").isEmpty());

    // NETWORK is sent as an erro event at once, but the reopening waits: it has not happened after
    // 900 ms and has after 1000 ms.
    fala.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertEquals(SpeechRecognizer.ERROR_NETWORK, eventos("erro").get(0).getInt("codigo"));
    passar(900);
    assertEquals(2, aberturas().size());
    passar(100);
    assertEquals(3, aberturas().size());
  }

  @Test
  public void semPermissaoParaDeOuvir() throws Exception {
    ShadowSpeechRecognizer fala = iniciar();
    // Losing the microphone permission gives one erro and destroys the recognizer. Even after 20 s
    // there is no reopening.
    fala.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
    assertEquals(1, eventos("erro").size());
    assertTrue(fala.isDestroyed());
    passar(20000);
    assertEquals(1, aberturas().size());
  }

  @Test
  public void idiomaRecusadoNoAparelhoPassaAoReconhecedorComum() throws Exception {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    ShadowSpeechRecognizer fala = iniciar();
    assertTrue(aberturas().get(0).getBoolean("noAparelho"));
    // When the on-device recognizer refuses the language, it reopens within 500 ms as the common
    // recognizer. noAparelho is false, the aviso repeats the error message, and there is no
    // prefer-offline extra.
    fala.triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
    passar(500);
    JSONObject segunda = aberturas().get(1);
    assertFalse(segunda.getBoolean("noAparelho"));
    assertEquals(eventos("erro").get(0).getString("mensagem"), segunda.getString("aviso"));
    assertFalse(reconhecedor().getLastRecognizerIntent()
        .hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE));
  }

  @Test
  public void resultadoUnicoPassaAoModoReinicio() throws Exception {
    // A single onResults, instead of segment results, is sent as a final. The next opening has
    // segmentos false and no segmented-session extra.
    iniciar().triggerOnResults(resultado("bom dia"));
    ponte.rodar();
    assertEquals(List.of("bom dia"), textos("final"));
    assertFalse(aberturas().get(1).getBoolean("segmentos"));
    assertFalse(reconhecedor().getLastRecognizerIntent()
        .hasExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION));
  }

  @Test
  public void vigiaReabreSessaoCalada() throws Exception {
    ShadowSpeechRecognizer fala = iniciar();
    // 11000 ms of silence does not yet reopen. By 16000 ms (11000 + 5000), a reabrindo state has
    // been sent, the old recognizer destroyed and a new one opened.
    passar(11000);
    assertEquals(1, aberturas().size());
    passar(5000);
    assertTrue(eventos("estado").toString().contains("reabrindo"));
    assertEquals(2, aberturas().size());
    assertTrue(fala.isDestroyed());
    assertNotSame(fala, reconhecedor());
  }

  @Test
  public void pararDevolveOsVolumesEAtela() throws Exception {
    // The system stream is muted before listening starts. After parar it must still be muted,
    // while music and notification are unmuted.
    audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
    ShadowSpeechRecognizer fala = iniciar();
    // The network error leaves a reopening pending. parar cancels it, so 20 s later there is still
    // only the first opening.
    fala.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    assertTrue(chamar("parar", new JSONObject()).getBoolean("success"));
    List<JSONObject> estados = eventos("estado");
    assertEquals("parado", estados.get(estados.size() - 1).getString("estado"));
    assertTrue(fala.isDestroyed());
    passar(20000);
    assertEquals(1, aberturas().size());
    assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    assertFalse(audio.isStreamMute(AudioManager.STREAM_NOTIFICATION));
    assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    assertEquals(0, ponte.atividade.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void brilhoFixaOuDevolveAoSistema() throws Exception {
    // 0.5 is set as the window's brightness. -1 gives BRIGHTNESS_OVERRIDE_NONE, which is -1f and
    // hands the brightness back to the system.
    chamar("brilho", new JSONObject().put("nivel", 0.5));
    assertEquals(0.5f, ponte.atividade.getWindow().getAttributes().screenBrightness, 0.001f);
    chamar("brilho", new JSONObject().put("nivel", -1));
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
        ponte.atividade.getWindow().getAttributes().screenBrightness, 0.001f);
  }

  @Test
  public void bateriaDizNivelECarga() throws Exception {
    ShadowBatteryManager bateria = shadowOf(
        (BatteryManager) ponte.atividade.getSystemService(Context.BATTERY_SERVICE));
    // The shadow's capacity of 42 and its charging flag come back as nivel and carregando.
    bateria.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42);
    bateria.setIsCharging(true);
    JSONObject d = chamar("bateria", new JSONObject()).getJSONObject("data");
    assertEquals(42, d.getInt("nivel"));
    assertTrue(d.getBoolean("carregando"));
  }
}
