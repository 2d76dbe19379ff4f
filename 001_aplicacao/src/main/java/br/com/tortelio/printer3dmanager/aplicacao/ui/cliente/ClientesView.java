/*
 * Switches the page center between the client list and the client form, which share the same
 * instances for the whole session. The constructor wires the callbacks in both directions. New and
 * edit call form.init with null or the chosen client before showing the form. Back and save both
 * return to the list and reload it.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;

import javafx.scene.layout.BorderPane;

import org.springframework.stereotype.Component;

/**
 * Página "Clientes".
 *
 * <p>Alterna no centro do {@link BorderPane} entre a listagem ({@link ClientesTablePane}) e o formulário de
 * cadastro/edição ({@link ClienteFormPane}), ambos recebidos pelo construtor.
 *
 * <p>"Novo cliente" na listagem exibe o formulário vazio; editar uma linha exibe o formulário com o cliente
 * selecionado. Voltar do formulário ou salvá-lo retorna à listagem, que é recarregada.
 */
@Component
public class ClientesView extends BorderPane {

	private final ClientesTablePane table;
	private final ClienteFormPane form;

	public ClientesView(ClientesTablePane table, ClienteFormPane form) {
		this.table = table;
		this.form = form;
		table.setOnNew(this::showNew);
		table.setOnEdit(this::showEdit);
		form.setOnBack(this::showList);
		form.setOnSaved(this::showList);
		// The list is shown without calling refresh(), so it stays empty until showList() runs or
		// the user searches.
		setCenter(table);
	}

	/**
	 * Exibe a listagem no centro e a recarrega para refletir eventuais alterações.
	 */
	public void showList() {
		setCenter(table);
		table.refresh();
	}

	/**
	 * Exibe o formulário de novo cliente no centro.
	 */
	public void showNew() {
		// Null is passed for a new client, unlike showEdit, which passes the selected one.
		form.init(null);
		setCenter(form);
	}

	private void showEdit(Cliente cliente) {
		form.init(cliente);
		setCenter(form);
	}
}
