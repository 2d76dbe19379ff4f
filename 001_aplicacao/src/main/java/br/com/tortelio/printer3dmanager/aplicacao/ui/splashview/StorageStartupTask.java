/*
 * A Spring-managed startup task that ensures the base storage directory from AppStoragePaths
 * exists before the application uses it.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.infrastructure.config.AppStoragePaths;

import java.nio.file.Files;

import org.springframework.stereotype.Component;

@Component
public class StorageStartupTask implements StartupTask {

    private final AppStoragePaths storagePaths;

    public StorageStartupTask(
            final AppStoragePaths storagePaths
    ) {
        this.storagePaths = storagePaths;
    }

    @Override
    public String description() {
        return I18n.get(
                "storageStartupTask.description"
        );
    }

    @Override
    public void run() {
        try {
            // createDirectories also creates missing parents and does not fail when the directory
            // already exists. Any failure is rethrown as IllegalStateException with a localized
            // message, keeping the original as the cause.
            Files.createDirectories(storagePaths.baseDir());
        } catch (Exception exception) {
            throw new IllegalStateException(
                    I18n.get(
                            "storageStartupTask.error"
                    ),
                    exception
            );
        }
    }
}
