/*
 * Fields of an execute answer: a status, Commands to send, and command strings.
 */
package io.dorderia.gptdriver.types;

import java.util.List;

import lombok.Getter;

@Getter
public class ExecuteResponse {
    private String status;
    private List<Command> commands;
    private List<String> gptCommands;
}
