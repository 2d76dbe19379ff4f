/*
 * Turns stored product files into image items for the draft. Null or empty input yields an empty
 * list, and null entries and files outside the image category are dropped. Each remaining file
 * becomes a persisted item carrying a preview and its stored name.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto.mapper;

import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ImagensDraft;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoCategoria;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.scene.image.Image;

public final class ArquivoSalvoToImagemItemMapper {
    private ArquivoSalvoToImagemItemMapper() {}

    public static List<ImagensDraft.Item> map(List<ArquivoSalvo> arquivos) {
        if (arquivos == null || arquivos.isEmpty()) return List.of();

        return arquivos.stream()
                .filter(Objects::nonNull)
                .filter(a -> a.categoria() == ArquivoCategoria.IMAGEM)
                .map(ArquivoSalvoToImagemItemMapper::mapOne)
                .toList();
    }

    private static ImagensDraft.Item mapOne(ArquivoSalvo a) {
        String storedName = a.nomeArmazenado();
        // The preview is null when the file has no absolute path or the Image cannot be built, and
        // the item is still created.
        Image preview = safePreview(a);

        // tenta extrair um UUID do storedName, caso tenha vindo nesse padrão
        UUID id = tryParseUuidFromStoredName(storedName);
        // A fallback id is random, so the same file gets a different id on each call to map.
        if (id == null) id = UUID.randomUUID();

        return ImagensDraft.Item.persisted(id, preview, storedName);
    }

    private static Image safePreview(ArquivoSalvo a) {
        try {
            Path p = a.pathAbsoluto();
            if (p == null) return null;
            // backgroundLoading=true evita travar UI
            return new Image(p.toUri().toString(), 0, 0, true, true, true);
        } catch (Exception e) {
            return null;
        }
    }

    private static UUID tryParseUuidFromStoredName(String storedName) {
        try {
            if (storedName == null) return null;
            int dot = storedName.indexOf('.');
            // Only the part before the first dot is parsed: a name like '<uuid>.png' yields that
            // UUID, while 'foto.png' fails and returns null.
            String raw = (dot > 0) ? storedName.substring(0, dot) : storedName;
            return UUID.fromString(raw);
        } catch (Exception e) {
            return null;
        }
    }
}
