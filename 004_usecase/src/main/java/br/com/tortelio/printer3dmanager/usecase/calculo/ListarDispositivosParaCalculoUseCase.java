/*
 * Lists the devices offered for cost calculation. A single registered device is always returned,
 * even if it is not enabled for calculation. With none or several, only those whose
 * habilitadoParaCalculo is true are kept, so the result may be empty.
 */
package br.com.tortelio.printer3dmanager.usecase.calculo;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;

import java.util.List;

public class ListarDispositivosParaCalculoUseCase {

    private final DispositivoGateway gateway;

    public ListarDispositivosParaCalculoUseCase(DispositivoGateway gateway) {
        this.gateway = gateway;
    }

    public List<Dispositivo> execute() {
        List<Dispositivo> todos = gateway.findAll();

        // Se houver apenas 1 dispositivo, sempre retorna ele
        if (todos.size() == 1) {
            return todos;
        }

        // Se houver 0 ou mais de 1, filtra apenas os marcados para cálculo
        return todos.stream()
                .filter(Dispositivo::habilitadoParaCalculo)
                .toList();
    }
}
