/*
 * Reading a slicer's 3MF project (job W8): time, weight, printer and the filaments with their
 * colours come out of the project's parts; a project without the Metadata parts gives warnings,
 * not a failure.
 */
package br.com.tortelio.printer3dmanager.infrastructure.slicer;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.tortelio.printer3dmanager.domain.produto.slicer.FilamentMetadata;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes its project as a zip inside a JUnit temporary directory, so the reader gets a
 * real file path.
 */
class ThreeMfSlicerProjectReaderTest {

    /**
     * The text block drops its common indentation, so the content starts with the XML declaration,
     * which must come first in the document. The Application entry holds the slicer name before a
     * hyphen.
     */
    static final String MODELO = """
            <?xml version="1.0" encoding="UTF-8"?>
            <model unit="millimeter" xmlns="http://schemas.microsoft.com/3dmanufacturing/core/2015/02">
              <metadata name="Application">BambuStudio-01.09.00.70</metadata>
              <metadata name="Title">Vaso</metadata>
              <resources><object id="1" type="model"/></resources>
              <build><item objectid="1"/></build>
            </model>""";

    /**
     * Writes each map entry as one zip entry named by its key, in the map's iteration order, with
     * the value as UTF-8 bytes. The file name is fixed, so this is called once per temporary
     * directory.
     */
    static Path projeto(Path pasta, Map<String, String> partes) throws Exception {
        Path arquivo = pasta.resolve("projeto.3mf");
        // Closing the zip stream at the end of the try writes the archive's central directory.
        // Without that, the reader could not open the file as a zip.
        try (OutputStream saida = Files.newOutputStream(arquivo); ZipOutputStream zip = new ZipOutputStream(saida)) {
            for (var parte : partes.entrySet()) {
                zip.putNextEntry(new ZipEntry(parte.getKey()));
                zip.write(parte.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return arquivo;
    }

    static Path projetoCompleto(Path pasta) throws Exception {
        // The LinkedHashMap keeps the parts in insertion order inside the archive.
        var partes = new LinkedHashMap<String, String>();
        partes.put("3D/3dmodel.model", MODELO);
        // The filament lists run in parallel: index 0 is PLA white and index 1 is PETG red,
        // matching the two filament lines in slice_info.
        partes.put("Metadata/project_settings.config", """
                {"printer_model": "Bambu Lab X1 Carbon", "nozzle_diameter": ["0.4"],
                 "filament_type": ["PLA", "PETG"], "filament_colour": ["#FFFFFF", "#FF0000"],
                 "filament_vendor": ["Bambu Lab", "Generic"]}""");
        partes.put("Metadata/model_settings.config", """
                <config><object id="1"><metadata key="name" value="Vaso"/></object>
                <plate><metadata key="plater_id" value="1"/></plate></config>""");
        // prediction is in seconds: 4800 / 60 gives the 80 minutes asserted below. The plate
        // weight 12.50 is the sum of the filament weights 9.30 + 3.20.
        partes.put("Metadata/slice_info.config", """
                <config><plate><metadata key="index" value="1"/><metadata key="prediction" value="4800"/>
                <metadata key="weight" value="12.50"/>
                <filament id="1" type="PLA" color="#FFFFFF" used_m="3.1" used_g="9.30"/>
                <filament id="2" type="PETG" color="#FF0000" used_m="1.0" used_g="3.20"/></plate></config>""");
        return projeto(pasta, partes);
    }

    @Test
    void projetoCompletoDaTempoPesoImpressoraEFilamentos(@TempDir Path pasta) throws Exception {
        var metadados = new ThreeMfSlicerProjectReader().read(projetoCompleto(pasta));

        // The expected slicer name is the Application value up to the hyphen, without what follows
        // it.
        assertThat(metadados.slicer().name()).isEqualTo("BambuStudio");
        assertThat(metadados.metrics().estimatedTime()).isEqualTo(Duration.ofMinutes(80));
        // isEqualByComparingTo ignores scale, so a value of 12.5 would pass too.
        assertThat(metadados.metrics().totalWeightG()).isEqualByComparingTo("12.50");
        // The expected model is the printer_model value without its leading vendor words.
        assertThat(metadados.printer().model()).isEqualTo("X1 Carbon");
        // containsExactly also checks order, so the filaments must come back as PLA then PETG, as
        // written in the project.
        assertThat(metadados.filaments()).extracting(FilamentMetadata::material, FilamentMetadata::colorHex)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("PLA", "#FFFFFF"),
                        org.assertj.core.groups.Tuple.tuple("PETG", "#FF0000"));
        // BigDecimal equality counts scale here, so the weights must keep the two decimals written
        // in slice_info; 9.3 would fail.
        assertThat(metadados.filaments()).extracting(FilamentMetadata::usedWeightG)
                .containsExactly(new BigDecimal("9.30"), new BigDecimal("3.20"));
    }

    @Test
    void projetoSemMetadadosDaAvisosSemFalhar(@TempDir Path pasta) throws Exception {
        // Map.of is enough for a single part, where iteration order does not matter. The archive
        // holds only the model and no Metadata parts.
        var metadados = new ThreeMfSlicerProjectReader().read(projeto(pasta, Map.of("3D/3dmodel.model", MODELO)));

        // The slicer name still comes from the model part alone.
        assertThat(metadados.slicer().name()).isEqualTo("BambuStudio");
        // The missing parts show up as warnings rather than an exception, and no filaments are
        // invented.
        assertThat(metadados.warnings()).isNotEmpty();
        assertThat(metadados.filaments()).isEmpty();
    }
}
