/*
 * Keeps Android's SpeechRecognizer listening continuously for a Capacitor web layer, pushing
 * "nivel", "parcial", "final", "estado" and "erro" events through notifyListeners. iniciar leads
 * to comecar, which stores the options and calls abrir; abrir creates or reuses an on-device or
 * standard recognizer, builds the intent and starts a listening turn. The listener callbacks then
 * feed back into abrir, either posted at once on the main-looper handler h or delayed through
 * reabrirDepois with a backoff. Shared fields such as ativo, rec, recriar, modo and falhaAparelho
 * decide each reopen, and a watchdog from vigiar reopens when no callback has refreshed
 * ultimoSinal for VIGIA_MS. parar and handleOnDestroy clear ativo, destroy the recognizer and
 * restore the muted volumes.
 */
package br.com.pritetec.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reconhecimento de voz CONTÍNUO para o celular.
 *
 * O "SpeechRecognizer" é usado de forma NATIVA: ele transcreve e, ao fim de
 * cada frase, dispara o evento `final` direto de Java pra camada web.
 *
 * Estratégia de sobrevivência:
 *  1) VOZ DO APARELHO (Android 12+, "EXTRA_PREFER_OFFLINE"): reconhecimento
 *     no próprio aparelho. Se ele recusar (idioma não baixado, falhas
 *     seguidas), cai no reconhecedor do Google automaticamente.
 *  2) SESSÃO SEGMENTADA (Android 13+, "EXTRA_SEGMENTED_SESSION"): o service
 *     mantém a sessão viva e entrega frase a frase (onSegmentResults).
 *  3) Fallback clássico: reabre o reconhecedor a cada frase, com backoff e
 *     janela mais longa de silêncio.
 *  4) Vigia de "sessão morta": se nada acontecer por muito tempo, reabre.
 */
@CapacitorPlugin(
    name = "VozContinua",
    permissions = {
        @Permission(
            alias = "microfone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class VozContinuaPlugin extends Plugin {

    // Duração mínima pedida para a sessão segmentada.
    private static final int SESSAO_MS = 30 * 60 * 1000;
    // Sem NENHUM sinal do reconhecedor por esse tempo = sessão morta: reabre.
    private static final long VIGIA_MS = 12000;
    // Pause between destroying the recognizer and building a new one in abrir.
    private static final long PAUSA_RECRIAR_MS = 350;

    // Reopen scheduling, watchdog ticks and recognizer creation are all posted here, so they run
    // one at a time on the main thread.
    private final Handler h = new Handler(Looper.getMainLooper());
    // Null between destruir and the next creation in abrir, which uses null to decide whether to
    // build a new recognizer.
    private SpeechRecognizer rec;

    // True from comecar until parar, loss of permission or handleOnDestroy; every delayed reopen
    // checks it, so clearing it ends the loop.
    private boolean ativo = false;
    private boolean ouvindo = false;
    private String idioma = "pt-BR";
    // Becomes "reinicio" when the listener sees that segments never arrive, and stays that way
    // until the next comecar.
    private String modo = "auto"; // "auto" | "reinicio"
    // Any value other than "google" lets abrir choose the on-device recognizer when it is
    // available.
    private String motor = "auto"; // "google" força o reconhecedor do Google
    private boolean silenciarBipes = true;
    // Replaced as a whole by dicas() or by comecar; it is read only when abrir builds the next
    // intent.
    private ArrayList<String> dicas = new ArrayList<>();

    // Tells which kind of recognizer rec is; abrir compares it with querAparelho to spot an engine
    // switch.
    private boolean usandoAparelho = false;
    // pedirSegmentos is recomputed and recebeuSegmento reset on each abrir; a result or error
    // without any segment shows the engine ignores segmented sessions.
    private boolean pedirSegmentos = false;
    private boolean recebeuSegmento = false;
    // elapsedRealtime of the last callback or open; the watchdog measures silence from it.
    private long ultimoSinal = 0;
    // Time of the last "nivel" event, used to throttle them.
    private long ultimoNivel = 0;
    // Reset by any partial, segment or final result and by comecar; it scales the backoff and
    // forces recreation at 3.
    private int errosSeguidos = 0;
    // Counts scheduled reopens and is reported in the "estado" event.
    private int reinicios = 0;
    // Last partial sent, used to skip repeated partials and flushed as a final on error; cleared
    // by abrir and enviarFinal.
    private String ultimoParcial = "";
    // Pairs of {stream, 1 if it was already muted else 0}; a non-empty list means muting is in
    // effect.
    private final List<int[]> volumesSalvos = new ArrayList<>();
    // Once set, abrir stops choosing the on-device recognizer until comecar clears it, and abrir
    // sends the text as "aviso".
    private String falhaAparelho = null;
    // Makes the next abrir destroy and rebuild rec; abrir clears it after use.
    private boolean recriar = true;

    // Every callback calls sinal() to feed the watchdog; the end of a turn (results or end of
    // session) posts abrir again while active.
    private final RecognitionListener ouvinte = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { sinal(); }

        @Override public void onBeginningOfSpeech() { sinal(); }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Throttle: at most one "nivel" event per 160 ms; with callbacks at 0, 100 and 170 ms,
            // only 0 and 170 emit.
            sinal();
            long agora = SystemClock.elapsedRealtime();
            if (agora - ultimoNivel < 160) return;
            ultimoNivel = agora;
            JSObject nv = new JSObject();
            nv.put("db", rmsdB);
            notifyListeners("nivel", nv);
        }

        @Override public void onBufferReceived(byte[] buffer) {}

        @Override public void onEndOfSpeech() { sinal(); }

        @Override
        public void onPartialResults(Bundle partialResults) {
            sinal();
            // A partial shows the engine is working, so the error streak restarts.
            errosSeguidos = 0;
            String parcial = primeiro(partialResults);
            // The same text repeated by the engine is not sent again.
            if (parcial != null && !parcial.equals(ultimoParcial)) {
                ultimoParcial = parcial;
                JSObject r = new JSObject();
                r.put("texto", parcial);
                notifyListeners("parcial", r);
            }
        }

        @Override
        public void onSegmentResults(Bundle segmentResults) {
            sinal();
            // Marks segments as honored, which stops the fall back to "reinicio" in onResults and
            // onError.
            recebeuSegmento = true;
            errosSeguidos = 0;
            enviarFinal(primeiro(segmentResults));
        }

        @Override
        public void onEndOfSegmentedSession() {
            sinal();
            // Posted, so abrir runs after this callback returns instead of inside it.
            if (ativo) h.post(() -> abrir());
        }

        @Override
        public void onResults(Bundle results) {
            sinal();
            errosSeguidos = 0;
            enviarFinal(primeiro(results));
            if (pedirSegmentos && !recebeuSegmento && "auto".equals(modo)) {
                // Pediu sessão segmentada mas recebeu resultado único: o motor
                // não honra segmentos. Troca pro modo reinício.
                modo = "reinicio";
            }
            // A single result closes the turn, so a new one is opened right away to keep
            // listening.
            if (ativo) h.post(() -> abrir());
        }

        @Override public void onEvent(int eventType, Bundle params) {}

        @Override
        public void onError(int error) {
            sinal();
            // Errors that arrive after parar are ignored and schedule nothing.
            if (!ativo) return;

            // Preserva a última leitura parcial antes de reabrir (útil quando o
            // motor trava no meio e teria perdido a frase).
            if (!ultimoParcial.isEmpty()) enviarFinal(ultimoParcial);

            // Silêncio: nenhuma fala reconhecida é o caso normal — reabre logo,
            // sem avisar a camada web.
            if (error == SpeechRecognizer.ERROR_NO_MATCH
                    || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                // The quick 50 ms reopen does not touch errosSeguidos, so silence never grows the
                // backoff or forces recreation.
                reabrirDepois(50);
                return;
            }
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                erroJs(error, "Sem permissão para o microfone.");
                // Permission loss is terminal. The session stops, as in parar(), instead of
                // scheduling a reopen.
                ativo = false;
                destruir();
                restaurarVolumes();
                // No "parado" estado is emitted here; the web layer learns of the stop only from
                // the erro event.
                telaLigada(false);
                return;
            }
            if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                    || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                // With falhaAparelho set, querAparelho turns false, so the rebuilt recognizer is
                // the standard one.
                recriar = true;
                if (usandoAparelho) {
                    // Offline recusou o idioma: tenta o do Google.
                    falhaAparelho = "O idioma " + idioma + " não está baixado para uso offline: usando o reconhecimento do Google.";
                    erroJs(error, falhaAparelho);
                    reabrirDepois(100);
                } else {
                    erroJs(error, "O reconhecimento de voz do celular não aceita o idioma " + idioma + ".");
                    // The standard recognizer keeps the same settings; since errosSeguidos is not
                    // raised, it retries every 3 s.
                    reabrirDepois(3000);
                }
                return;
            }

            // Only errors that got past the early returns above are counted.
            errosSeguidos++;
            // Vários erros seguidos ou falha de áudio/serviço = recria o objeto.
            if (error == SpeechRecognizer.ERROR_AUDIO
                    || error == SpeechRecognizer.ERROR_CLIENT
                    || error == SpeechRecognizer.ERROR_SERVER
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS
                    || errosSeguidos >= 3) {
                recriar = true;
            }
            // On the third error in a row, querAparelho becomes false, so the next abrir sees a
            // mismatch with usandoAparelho and rebuilds as standard.
            if (usandoAparelho && errosSeguidos >= 3) {
                falhaAparelho = "O reconhecimento offline falhou várias vezes: usando o do Google.";
            }
            // Network and service errors say nothing about segment support, so they never trigger
            // the switch below.
            boolean erroDeServico = error == SpeechRecognizer.ERROR_NETWORK
                    || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                    || error == SpeechRecognizer.ERROR_SERVER
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || error == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS;
            // Segmentos que nunca chegam, com erros que não são de rede nem do
            // serviço: cai no modo reinício.
            if (pedirSegmentos && !recebeuSegmento && errosSeguidos >= 2
                    && "auto".equals(modo) && !erroDeServico) {
                modo = "reinicio";
            }
            // Unlike silence, these errors are always reported to the web layer.
            erroJs(error, descricao(error));
            // Backoff: rede/servidor pedem uma pausa maior, reconhecedor ocupado
            // uma média, o resto uma curta; cada erro seguido alarga (teto de 5s).
            long atraso;
            // Example: ERROR_NETWORK with errosSeguidos 3 gives 1000*3 = 3000 ms, and at 6 it
            // would be 6000, capped to 5000; a first BUSY gives 400 ms; a third ERROR_AUDIO gives
            // 600 ms.
            if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                    || error == SpeechRecognizer.ERROR_NETWORK
                    || error == SpeechRecognizer.ERROR_SERVER
                    || error == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) atraso = 1000;
            else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) atraso = 400;
            else atraso = 200;
            atraso = Math.min(5000, atraso * Math.max(1, errosSeguidos));
            reabrirDepois(atraso);
        }
    };

    // ---------- API JS ----------

    @PluginMethod
    public void disponivel(final PluginCall call) {
        // Answers synchronously; sessaoContinua reflects only API level 33, not whether the engine
        // honors segments.
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("reconhecimento", SpeechRecognizer.isRecognitionAvailable(ctx));
        r.put("noAparelho", Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx));
        r.put("sessaoContinua", Build.VERSION.SDK_INT >= 33);
        r.put("android", Build.VERSION.SDK_INT);
        r.put("modelo", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("microfone", getPermissionState("microfone") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void idiomas(final PluginCall call) {
        // Defaults to the language of the current or last session.
        final String idioma = call.getString("idioma", this.idioma);
        // Without on-device support, resolves with suportado false instead of rejecting.
        if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
            JSObject r = new JSObject();
            r.put("suportado", false);
            call.resolve(r);
            return;
        }
        // A throwaway on-device recognizer is created on the main thread only to query support for
        // the language.
        h.post(() -> {
            final SpeechRecognizer tmp;
            try {
                tmp = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
            } catch (Exception e) {
                call.reject("Reconhecimento no aparelho indisponível: " + e.getMessage());
                return;
            }
            // intentBase is used only to carry the language; the answer comes on the main
            // executor.
            tmp.checkRecognitionSupport(intentBase(idioma), getContext().getMainExecutor(), new RecognitionSupportCallback() {
                @Override
                public void onSupportResult(RecognitionSupport recognitionSupport) {
                    JSObject r = new JSObject();
                    r.put("suportado", true);
                    r.put("instalados", new JSArray(recognitionSupport.getInstalledOnDeviceLanguages()));
                    r.put("pendentes", new JSArray(recognitionSupport.getPendingOnDeviceLanguages()));
                    r.put("disponiveis", new JSArray(recognitionSupport.getSupportedOnDeviceLanguages()));
                    r.put("online", new JSArray(recognitionSupport.getOnlineLanguages()));
                    // "instalado" compara sem diferenciar maiúsculas nem '_'/'-'.
                    r.put("instalado", contemIdioma(recognitionSupport.getInstalledOnDeviceLanguages(), idioma));
                    // Both paths destroy the temporary recognizer before resolving.
                    tmp.destroy();
                    call.resolve(r);
                }

                @Override
                public void onError(int error) {
                    // Query errors also resolve, with suportado false and the error code, rather
                    // than rejecting.
                    tmp.destroy();
                    JSObject r = new JSObject();
                    r.put("suportado", false);
                    r.put("erro", error);
                    call.resolve(r);
                }
            });
        });
    }

    @PluginMethod
    public void baixarIdioma(final PluginCall call) {
        final String idioma = call.getString("idioma", this.idioma);
        // Rejects here, unlike idiomas, because a download cannot be asked for.
        if (Build.VERSION.SDK_INT < 33 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
            call.reject("Este celular não tem reconhecimento de voz offline (precisa de Android 13 ou mais novo).");
            return;
        }
        h.post(() -> {
            try {
                SpeechRecognizer tmp = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                // Resolving only means the request was made; it does not wait for the download to
                // finish.
                tmp.triggerModelDownload(intentBase(idioma));
                // Só destrói depois de dar tempo ao pedido de download.
                h.postDelayed(tmp::destroy, 3000);
                call.resolve();
            } catch (Exception e) {
                call.reject("Não foi possível pedir o download: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void iniciar(final PluginCall call) {
        // Without permission, the call is kept and continued in depoisDaPermissao, named by the
        // string below.
        if (getPermissionState("microfone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microfone", call, "depoisDaPermissao");
            return;
        }
        comecar(call);
    }

    @PermissionCallback
    private void depoisDaPermissao(PluginCall call) {
        if (getPermissionState("microfone") == PermissionState.GRANTED) {
            comecar(call);
        } else {
            call.reject("Sem permissão para usar o microfone. Libere em Configurações > Apps > PriteTec Mobile > Permissões.");
        }
    }

    @PluginMethod
    public void parar(final PluginCall call) {
        // Posted to h so it runs in order with pending reopens; ativo is cleared first, so delayed
        // abrir runnables exit.
        h.post(() -> {
            ativo = false;
            destruir();
            restaurarVolumes();
            telaLigada(false);
            estado("parado");
            call.resolve();
        });
    }

    @PluginMethod
    public void brilho(final PluginCall call) {
        // Missing "nivel" gives -1, which hands brightness back to the system.
        final Double nivel = call.getDouble("nivel", -1.0);
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(() -> {
            try {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                // -1 devolve o controle ao sistema; 0..1 fixa.
                lp.screenBrightness = (nivel == null || nivel < 0)
                        ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                        : (float) Math.max(0.01, Math.min(1.0, nivel));
                // Values are clamped to 0.01..1, so 0 becomes 0.01 and 1.5 becomes 1.0.
                getActivity().getWindow().setAttributes(lp);
            } catch (Exception ignored) {}
            // Resolves even if setting the brightness threw.
            call.resolve();
        });
    }

    @PluginMethod
    public void bateria(final PluginCall call) {
        JSObject r = new JSObject();
        try {
            // Reports -1 and false when the service is missing or the query throws.
            BatteryManager bm = (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
            int nivel = bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
            boolean carregando = bm != null && bm.isCharging();
            r.put("nivel", nivel);
            r.put("carregando", carregando);
        } catch (Exception e) {
            r.put("nivel", -1);
            r.put("carregando", false);
        }
        call.resolve(r);
    }

    @PluginMethod
    public void dicas(final PluginCall call) {
        // A missing "dicas" gives an empty list, which clears the hints.
        JSArray arr = call.getArray("dicas", new JSArray());
        ArrayList<String> lista = new ArrayList<>();
        try {
            // If reading an entry throws, the loop stops and the entries read so far are kept.
            for (int i = 0; i < arr.length(); i++) lista.add(arr.getString(i));
        } catch (Exception ignored) {}
        // Applies from the next abrir; the running turn keeps its old intent.
        this.dicas = lista;
        call.resolve();
    }

    // ---------- Motor do reconhecimento ----------

    private void comecar(final PluginCall call) {
        // Each start resets the options; idioma falls back to "pt-BR", not to the previous value.
        idioma = call.getString("idioma", "pt-BR");
        modo = call.getString("modo", "auto");
        motor = call.getString("motor", "auto");
        // Boolean.TRUE.equals turns a null into false instead of throwing on unboxing.
        silenciarBipes = Boolean.TRUE.equals(call.getBoolean("silenciarBipes", true));
        // Leaving out "dicas" keeps the list set earlier.
        JSArray novasDicas = call.getArray("dicas", null);
        if (novasDicas != null) {
            ArrayList<String> lista = new ArrayList<>();
            try {
                for (int i = 0; i < novasDicas.length(); i++) lista.add(novasDicas.getString(i));
            } catch (Exception ignored) {}
            dicas = lista;
        }

        // Availability, state and the first open are done on h, in order with the listener.
        h.post(() -> {
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("Este celular não tem serviço de reconhecimento de voz. Instale/atualize o app \"Google\" ou \"Serviços de fala do Google\" pela Play Store.");
                return;
            }
            // A fresh session clears the error streak, the reopen count and any earlier on-device
            // failure.
            ativo = true;
            errosSeguidos = 0;
            reinicios = 0;
            falhaAparelho = null;
            telaLigada(true);
            if (silenciarBipes) silenciarVolumes();
            // abrir runs synchronously here, so the reply reports the engine and segment mode of
            // the first turn.
            abrir();
            JSObject r = new JSObject();
            r.put("noAparelho", usandoAparelho);
            r.put("segmentos", pedirSegmentos);
            call.resolve(r);
            // The watchdog starts after the first open has set ultimoSinal.
            vigiar();
        });
    }

    // Starts one listening turn, rebuilding the recognizer first when needed; it is reached from
    // comecar, the listener, reabrirDepois and the watchdog.
    private void abrir() {
        // A stale post that arrives after stopping just releases the recognizer.
        if (!ativo) { destruir(); return; }
        Context ctx = getContext();

        // On-device is chosen only on API 31+ when available, with no recorded failure and motor
        // not "google".
        boolean querAparelho = Build.VERSION.SDK_INT >= 31
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)
                && falhaAparelho == null
                && !"google".equals(motor);

        // Trocou o motor (offline↔Google) ou pediu recriação: destrói o atual.
        if (rec != null && (recriar || querAparelho != usandoAparelho)) {
            // Destroys now and rebuilds after PAUSA_RECRIAR_MS (350 ms); the rec == null check
            // keeps two scheduled opens from creating twice.
            destruir();
            recriar = false;
            h.postDelayed(() -> { if (ativo && rec == null) abrir(); }, PAUSA_RECRIAR_MS);
            return;
        }
        if (rec == null) {
            usandoAparelho = querAparelho;
            try {
                rec = usandoAparelho
                        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                        : SpeechRecognizer.createSpeechRecognizer(ctx);
            } catch (Exception e) {
                // Reconhecedor do aparelho falhou ao criar: cai pro Google.
                usandoAparelho = false;
                // Fallback when creating the on-device recognizer throws.
                rec = SpeechRecognizer.createSpeechRecognizer(ctx);
            }
            rec.setRecognitionListener(ouvinte);
        } else {
            // A reused recognizer has its current turn canceled before the new startListening.
            try { rec.cancel(); } catch (Exception ignored) {}
        }
        recriar = false;

        // Segmented sessions need API 33 and are skipped once modo is "reinicio".
        pedirSegmentos = Build.VERSION.SDK_INT >= 33 && !"reinicio".equals(modo);
        recebeuSegmento = false;

        final Intent intent = intentBase(idioma);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // One result only; primeiro reads the first entry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
        if (usandoAparelho) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        if (pedirSegmentos) {
            // Sessão segmentada: o motor entrega cada frase sem fechar a sessão.
            intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                    RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS);
            // The session is asked to last at least SESSAO_MS, 30 minutes.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, SESSAO_MS);
        } else {
            // Janelas de silêncio mais generosas, pro motor não fechar a fala
            // no meio de uma pausa.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500);
            // Complete silence closes the phrase after 2.5 s, a possible end after 2 s.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000);
        }
        if (Build.VERSION.SDK_INT >= 33 && dicas != null && !dicas.isEmpty()) {
            // Favorece esses termos no reconhecimento.
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, dicas);
        }

        ultimoParcial = "";
        // Restarts the silence clock so a slow startup does not set off the watchdog at once.
        ultimoSinal = SystemClock.elapsedRealtime();
        try {
            rec.startListening(intent);
            ouvindo = true;
            JSObject ev = new JSObject();
            ev.put("estado", "ouvindo");
            ev.put("noAparelho", usandoAparelho);
            ev.put("segmentos", pedirSegmentos);
            ev.put("reinicios", reinicios);
            if (falhaAparelho != null) ev.put("aviso", falhaAparelho);
            notifyListeners("estado", ev);
        } catch (Exception e) {
            // Code -1 marks a local failure rather than a SpeechRecognizer error; the recognizer
            // is rebuilt after 1 s.
            erroJs(-1, "Falha ao abrir o microfone: " + e.getMessage());
            recriar = true;
            reabrirDepois(1000);
        }
    }

    // Shared by abrir, idiomas and baixarIdioma; sets both the language and the language
    // preference.
    private Intent intentBase(String idioma) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, idioma);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, idioma);
        return intent;
    }

    // Does nothing when inactive; the runnable checks ativo again because parar may come during
    // the delay.
    private void reabrirDepois(long atraso) {
        if (!ativo) return;
        reinicios++;
        h.postDelayed(() -> { if (ativo) abrir(); }, atraso);
    }

    // Used on stop, on permission loss and before each rebuild; each call is wrapped so a dead
    // recognizer does not block the release.
    private void destruir() {
        ouvindo = false;
        if (rec != null) {
            // cancel() interrompe a escuta; destroy() libera o reconhecedor.
            try { rec.cancel(); } catch (Exception ignored) {}
            try { rec.destroy(); } catch (Exception ignored) {}
            rec = null;
        }
    }

    // Cão de guarda: se o reconhecedor parar de chamar os callbacks,
    // reabre sozinho. Cada reabertura renova `ultimoSinal`.
    private void vigiar() {
        // Checks every 3000 ms (VIGIA_MS / 4), so a dead session is noticed between 12 and about
        // 15 s after the last signal.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                // Returning without reposting ends the loop for good.
                if (!ativo) return;
                if (SystemClock.elapsedRealtime() - ultimoSinal > VIGIA_MS) {
                    estado("reabrindo");
                    reinicios++;
                    // recriar makes abrir destroy rec and rebuild it after 350 ms.
                    recriar = true;
                    abrir();
                }
                h.postDelayed(this, VIGIA_MS / 4);
            }
        }, VIGIA_MS / 4);
    }

    private void enviarFinal(String texto) {
        ultimoParcial = "";
        // Blank or null text is dropped, but the stored partial is still cleared.
        if (texto == null || texto.trim().isEmpty()) return;
        JSObject r = new JSObject();
        r.put("texto", texto);
        notifyListeners("final", r);
    }

    // Returns null for a missing bundle, key or empty list.
    private static String primeiro(Bundle b) {
        if (b == null) return null;
        ArrayList<String> lista = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return (lista != null && !lista.isEmpty()) ? lista.get(0) : null;
    }

    private void sinal() {
        ultimoSinal = SystemClock.elapsedRealtime();
    }

    private void estado(String estado) {
        JSObject r = new JSObject();
        r.put("estado", estado);
        notifyListeners("estado", r);
    }

    private void erroJs(int code, String msg) {
        JSObject r = new JSObject();
        r.put("codigo", code);
        r.put("mensagem", msg);
        notifyListeners("erro", r);
    }

    // Unknown codes get a generic text that includes the number.
    private static String descricao(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "Internet lenta no reconhecimento de voz.";
            case SpeechRecognizer.ERROR_NETWORK: return "Sem internet para o reconhecimento de voz.";
            case SpeechRecognizer.ERROR_SERVER: return "O servidor de voz do Google recusou o pedido.";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "Reconhecedor ocupado (outro app usando a voz?).";
            case SpeechRecognizer.ERROR_AUDIO: return "Falha ao ler o microfone.";
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: return "Muitos pedidos ao reconhecedor de voz.";
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: return "Serviço de voz desconectou.";
            case SpeechRecognizer.ERROR_CLIENT: return "Reconhecedor reiniciando.";
            default: return "Erro do reconhecimento de voz (" + error + ").";
        }
    }

    // Ignores case and '_' versus '-', so "pt_BR" matches "pt-br"; a null list or entry does not
    // match.
    private static boolean contemIdioma(List<String> lista, String idioma) {
        if (lista == null) return false;
        String alvo = idioma.toLowerCase(Locale.ROOT).replace('_', '-');
        for (String l : lista) {
            if (l == null) continue;
            if (l.toLowerCase(Locale.ROOT).replace('_', '-').equals(alvo)) return true;
        }
        return false;
    }

    // Silencia música, notificação e sistema enquanto ouve, pra abafar os
    // bipes do reconhecedor; guarda quais canais já estavam mudos.
    private void silenciarVolumes() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // A non-empty list means the streams are already muted, so the record of the original
        // states is not overwritten.
        if (am == null || !volumesSalvos.isEmpty()) return;
        int[] streams = { AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM };
        for (int s : streams) {
            try {
                // The prior mute state is saved before muting; if the read throws, that stream is
                // neither saved nor muted.
                volumesSalvos.add(new int[]{ s, am.isStreamMute(s) ? 1 : 0 });
                am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0);
            } catch (Exception ignored) {}
        }
    }

    private void restaurarVolumes() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        for (int[] par : volumesSalvos) {
            try {
                // Only streams that were not muted before are unmuted, so a stream the user had
                // muted stays muted.
                if (par[1] == 0) am.adjustStreamVolume(par[0], AudioManager.ADJUST_UNMUTE, 0);
            } catch (Exception ignored) {}
        }
        // Clearing lets the next session mute again.
        volumesSalvos.clear();
    }

    private void telaLigada(boolean ligar) {
        if (getActivity() == null) return;
        // Window flags must change on the UI thread, and the Activity may be gone.
        getActivity().runOnUiThread(() -> {
            if (ligar) getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Clearing ativo first makes pending reopens and the watchdog exit before the recognizer
        // is released.
        ativo = false;
        destruir();
        restaurarVolumes();
        super.handleOnDestroy();
    }
}
