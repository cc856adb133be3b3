/*
 * Checks three things: that the hand-written R class agrees with the resource table the build
 * produces, that each layout inflates through its view binding with the parent containers and
 * video surfaces the code expects, and that the FileProvider authority covers both update folders.
 */
package com.elrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.elrarex.app.databinding.ActivityConfigBinding;
import com.elrarex.app.databinding.ActivityMainBinding;
import com.elrarex.app.databinding.ActivityMainLegacySurfaceBinding;
import com.elrarex.app.databinding.ActivitySplashBinding;
import com.elrarex.app.databinding.DialogAcessibilidadeBinding;
import com.elrarex.app.databinding.ItemAgendamentoBinding;
import com.elrarex.app.databinding.LayoutLoadingCircleBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** R.java é escrito à mão: cada campo precisa apontar para o mesmo tipo/nome na tabela gerada pelo aapt. */
    @Test
    public void cadaCampoDeRNomeiaORecursoCerto() throws Exception {
        Resources res = app.getResources();
        int total = 0;
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field campo : tipo.getDeclaredFields()) {
                // Only static int fields are compared; int[] fields, such as styleable arrays, are
                // skipped.
                if (!Modifier.isStatic(campo.getModifiers()) || campo.getType() != int.class) continue;
                int id = campo.getInt(null);
                // Names the field in the failure message, e.g. style.Theme_ElraRex.
                String onde = tipo.getSimpleName() + "." + campo.getName();
                assertEquals(onde, "com.elrarex.app", res.getResourcePackageName(id));
                assertEquals(onde, tipo.getSimpleName(), res.getResourceTypeName(id));
                // Resource names may hold dots where fields hold underscores, so the entry
                // Theme.ElraRex is compared as Theme_ElraRex, which matches R.style.Theme_ElraRex.
                assertEquals(onde, campo.getName(), res.getResourceEntryName(id).replace('.', '_'));
                total++;
            }
        }
        // Count of the static int fields checked across all nested classes of R; adding or
        // removing a field there means updating this number.
        assertEquals(178, total);
    }

    /** Cada layout infla pela sua binding: view ausente ou de outra classe falha no bind. */
    @Test
    public void layoutsInflamComAsViewsDoCodigo() {
        // Inflating through the app theme lets theme attributes used in the layouts resolve.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_ElraRex));

        ActivityConfigBinding config = ActivityConfigBinding.inflate(inflater);
        assertEquals(config.activationRoot, config.getRoot());

        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        // LayoutParams are created by the parent, so their class shows which kind of container
        // holds each view.
        assertTrue(main.displayContentFrame.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(main.playerView.getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(main.imageViewOverlay.getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(main.layoutCarregamento.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // Media3PlayerManager só captura quadros de uma TextureView.
        assertTrue(main.playerView.getVideoSurfaceView() instanceof TextureView);

        ActivityMainLegacySurfaceBinding legado = ActivityMainLegacySurfaceBinding.inflate(inflater);
        assertTrue(legado.displayContentFrame.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // The legacy layout keeps a SurfaceView where the main layout uses a TextureView.
        assertTrue(legado.playerView.getVideoSurfaceView() instanceof SurfaceView);

        ActivitySplashBinding splash = ActivitySplashBinding.inflate(inflater);
        assertTrue(splash.textureSplash.getLayoutParams() instanceof RelativeLayout.LayoutParams);

        DialogAcessibilidadeBinding.inflate(inflater);
        ItemAgendamentoBinding.inflate(inflater);
        LayoutLoadingCircleBinding loading = LayoutLoadingCircleBinding.inflate(inflater);
        assertEquals(loading.layoutLoadingCircle, loading.getRoot());
    }

    /** A APK da OTA fica em Download/ElraRex/updates; o FileProvider precisa cobrir essa pasta. */
    @Test
    public void fileProviderCobreAPastaDaOta() {
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ElraRex/updates/ElraRex-2.9.28.apk");
        // getUriForFile throws IllegalArgumentException when no configured path covers the file,
        // so reaching the assert proves coverage; the authority must match the one the provider
        // declares.
        Uri uri = FileProvider.getUriForFile(app, "com.elrarex.app.fileprovider", apk);
        assertEquals("com.elrarex.app.fileprovider", uri.getAuthority());
        // The same relative path under internal storage must be covered as well.
        File interno = new File(app.getFilesDir(), "ElraRex/updates/ElraRex-2.9.28.apk");
        assertEquals("content", FileProvider.getUriForFile(app, "com.elrarex.app.fileprovider", interno).getScheme());
    }
}
