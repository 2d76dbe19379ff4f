/*
 * Startup step that checks database connectivity by running 'select 1' through JdbcTemplate.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DatabaseStartupTask implements StartupTask {
    private final JdbcTemplate jdbcTemplate;

    public DatabaseStartupTask(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public String description() {
        return I18n.get("databaseStartupTask.description");
    }

    @Override
    public void run() {
        // The result is discarded, so an unreachable or failing database shows up only as an
        // exception from this call.
        jdbcTemplate.queryForObject("select 1", Integer.class);
    }
}
