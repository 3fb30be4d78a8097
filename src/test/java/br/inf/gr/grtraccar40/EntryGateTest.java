/*
 * Checks the optional start-up password, which is set on MainActivity's Settings tab and asked for
 * by LoginApp before the app goes on. The settings are stored through ConfigRepository under
 * "pedeSenha": "sim" in ra_informacao turns the check on, and ra_complemento holds the password.
 * The tests turn it on and off through the screen and also write it directly. They then check the
 * right password, three wrong ones, Cancel, a refused empty password and a fresh install with
 * nothing to ask.
 */
package br.inf.gr.grtraccar40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import br.inf.gr.grtraccar40.Model.ConfigModel;
import br.inf.gr.grtraccar40.Repository.ConfigRepository;
import br.inf.gr.grtraccar40.Util.ExitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 19: the start-up password set in the Settings tab and asked by LoginApp. */
public class EntryGateTest extends ScreensTest {

    /**
     * Goes through the real Settings form, so the save path and its validation run exactly as a
     * user would trigger them.
     */
    private void setPassword(boolean on, String senha) throws Exception {
        MainActivity main = openMain();
        tab(main, R.id.action_configurar);
        ((SwitchCompat) main.findViewById(R.id.switchSenha)).setChecked(on);
        ((EditText) main.findViewById(R.id.editSenha)).setText(senha);
        main.findViewById(R.id.buttonSalvar).performClick();
    }

    /** Starts LoginApp; returns the password dialog, or null when it went on to LoginActivity. */
    private Dialog gate(LoginApp[] out) {
        // Clearing the dialog record means getLatestDialog can only see a dialog raised by this
        // launch.
        ShadowDialog.reset();
        out[0] = Robolectric.buildActivity(LoginApp.class).setup().get();
        // The dialogLogin field holds the password dialog, and it stays null when LoginApp skips
        // straight to LoginActivity.
        return out[0].dialogLogin;
    }

    private void type(Dialog dialog, String senha) {
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText(senha);
        dialog.findViewById(R.id.buttonConfirmar).performClick();
    }

    private void assertExited(LoginApp gate) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), next.getComponent().getClassName());
        // The exit intent must clear the task, so that no earlier screen stays behind it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // ExitActivity ends itself as soon as it is created.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, next).create().get().isFinishing());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void settingsTabTurnsThePasswordOnAndLoginAppAsksIt() throws Exception {
        setPassword(true, "1234");
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        // Drops intents started by the settings screen, so the next lookup sees only what LoginApp
        // starts.
        shadowOf(app).clearNextStartedActivities();
        LoginApp[] gate = new LoginApp[1];
        Dialog dialog = gate(gate);
        assertTrue(dialog.isShowing());
        type(dialog, "1234");
        // The right password leads to MainActivity asynchronously, hence the wait before reading
        // the started intent.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate[0].isFinishing());

        // Turned off again: LoginApp goes straight to LoginActivity.
        setPassword(false, "");
        shadowOf(app).clearNextStartedActivities();
        assertNull(gate(gate));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTabRefusesAnEmptyPassword() throws Exception {
        setPassword(true, "");
        assertEquals(app.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // An empty password is refused, and the stored flag stays "nao", so the next launch does
        // not ask.
        assertEquals("nao", new ConfigRepository(app).GetConfig("pedeSenha").getRa_informacao());
    }

    @Test
    public void freshInstallHasDefaultsAndAsksNoPassword() {
        ConfigRepository repository = new ConfigRepository(app);
        ConfigModel configuracoes = repository.GetConfig("configuracoes");
        assertEquals("mapa_normal", configuracoes.getRa_complemento());
        assertEquals("traffic_off", configuracoes.getRa_configuracao());
        // Only the value "sim" turns the check on, so any other default is accepted here.
        assertFalse("sim".equals(repository.GetConfig("pedeSenha").getRa_informacao()));
        LoginApp[] gate = new LoginApp[1];
        assertNull(gate(gate));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate[0].isFinishing());
    }

    /**
     * Writes the flag and the password "1234" straight into the repository, so these tests do not
     * depend on the Settings tab.
     */
    private Dialog gateAsking(LoginApp[] gate) {
        ConfigRepository repository = new ConfigRepository(app);
        ConfigModel pedeSenha = repository.GetConfig("pedeSenha");
        pedeSenha.setRa_informacao("sim");
        pedeSenha.setRa_complemento("1234");
        repository.Atualizar(pedeSenha);
        return gate(gate);
    }

    @Test
    public void thirdWrongPasswordExits() {
        LoginApp[] gate = new LoginApp[1];
        Dialog dialog = gateAsking(gate);
        type(dialog, "1111");
        // Each wrong try shows a toast naming the attempt number.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1ª tentativa"));
        type(dialog, "2222");
        // After the second wrong try the dialog stays open and nothing has been started yet.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(app).peekNextStartedActivity());
        type(dialog, "3333");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3ª tentativa"));
        // The third wrong try closes the dialog and exits exactly as Cancel does.
        assertFalse(dialog.isShowing());
        assertExited(gate[0]);
    }

    @Test
    public void cancelarExits() {
        LoginApp[] gate = new LoginApp[1];
        Dialog dialog = gateAsking(gate);
        dialog.findViewById(R.id.buttonCancelar).performClick();
        assertFalse(dialog.isShowing());
        assertExited(gate[0]);
    }
}
