/*
 * Opens a file or a directory with the operating system's default handler through
 * java.awt.Desktop, with both public methods sharing one checked path.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

public final class DesktopFileOpener {

    public void openFile(Path file) throws IOException {
        open(file);
    }

    public void openDirectory(Path directory) throws IOException {
        open(directory);
    }

    /**
     * Null is rejected first. A missing Desktop API or OPEN action then raises
     * UnsupportedOperationException before any open is attempted.
     */
    private void open(Path target) throws IOException {
        Objects.requireNonNull(target, "target é obrigatório");

        if (!Desktop.isDesktopSupported()) {
            throw new UnsupportedOperationException("Desktop API indisponível");
        }

        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.OPEN)) {
            throw new UnsupportedOperationException("Ação OPEN indisponível");
        }

        desktop.open(target.toFile());
    }
}
